/* Stand-in for the host platform's syntax model: the conditional c ? a : b. */
package gaml.compiler.gaml;

public class If extends Expression {}
