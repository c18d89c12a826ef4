/* Stand-in for the host platform's syntax model: a facet of a statement, such as {@code to: expr} or {@code <- expr}. */
package gaml.compiler.gaml;

public class Facet extends Element {

	String key;
	Expression expr;

	/** The key with its colon, such as {@code to:}, or {@code <-}. */
	public String getKey() {
		return key;
	}

	public Expression getExpr() {
		return expr;
	}
}
