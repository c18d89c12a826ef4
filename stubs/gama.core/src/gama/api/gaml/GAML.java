/*
 * Stand-in for the host platform's language facade (no registry serves it): the source location of a syntax
 * element read by the stand-in reader.
 */
package gama.api.gaml;

import gaml.compiler.gaml.Element;

import org.eclipse.emf.ecore.EObject;

public final class GAML {

	public record SourceLocation(int line) {}

	private GAML() {}

	public static SourceLocation getSourceLocation(final EObject object) {
		return new SourceLocation(object instanceof Element element ? element.getLine() : -1);
	}
}
