/* Stand-in for the host platform's syntax model: an {@code import "uri"} declaration. */
package gaml.compiler.gaml;

public class Import extends Element {

	String importURI;

	public String getImportURI() {
		return importURI;
	}
}
