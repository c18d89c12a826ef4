/* Stand-in for the host platform's syntax model: a binary operator such as + or ::, with its two operands. */
package gaml.compiler.gaml;

public class BinaryOperator extends Expression {}
