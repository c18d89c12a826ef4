/*
 * Stand-in for the host platform's language setup outside the editor (no registry serves it): it provides the
 * stand-in reader of model text.
 */
package gaml.compiler;

import gaml.compiler.gaml.GamlReader;

public final class GamlStandaloneSetup {

	private GamlStandaloneSetup() {}

	public static GamlReader doSetup() {
		return new GamlReader();
	}
}
