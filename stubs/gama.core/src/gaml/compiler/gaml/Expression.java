/* Stand-in for the host platform's syntax model: an expression (a name, number, call, list, point or unit). */
package gaml.compiler.gaml;

public class Expression extends Element {

	String op;

	public String getOp() {
		return op;
	}
}
