/*
 * Stand-in for the host platform's compiled model (no registry serves it): what the stand-in GamlModelBuilder
 * yields for a model that compiles.
 */
package gama.api.kernel.species;

import java.util.Set;

import org.eclipse.emf.ecore.EObject;

public interface IModelSpecies {

	/** The syntax of the model, as read from its file. */
	EObject getSyntax();

	/** The bundles whose language the model uses. */
	Set<String> getPlugins();
}
