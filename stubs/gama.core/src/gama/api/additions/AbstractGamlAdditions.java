/*
 * Stand-in for the host platform's API (no registry serves it): the base class of the language additions that
 * each bundle contributes, run by GamaBundleLoader.
 */
package gama.api.additions;

public abstract class AbstractGamlAdditions {

	public abstract void initialize() throws SecurityException, NoSuchMethodException;
}
