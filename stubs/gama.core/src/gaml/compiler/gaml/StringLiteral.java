/* Stand-in for the host platform's syntax model: a string literal; getOp() is its text without the quotes. */
package gaml.compiler.gaml;

public class StringLiteral extends Expression {}
