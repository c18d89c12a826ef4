/* Stand-in for the host platform's syntax model: an access x[...]. */
package gaml.compiler.gaml;

public class Access extends Expression {}
