/* Stand-in for the host platform's syntax model: a statement or declaration, with its facets and block. */
package gaml.compiler.gaml;

public class Statement extends Element {

	String key;
	String name;

	/** The keyword, such as {@code save}, {@code experiment} or a declaration's type. */
	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}
