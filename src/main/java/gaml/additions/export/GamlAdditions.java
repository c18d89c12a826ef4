/*
 * Supplies an AbstractGamlAdditions subclass whose initialize method is empty, adding nothing.
 */
package gaml.additions.export;

import gama.api.additions.AbstractGamlAdditions;

public class GamlAdditions extends AbstractGamlAdditions {

	@Override
	public void initialize() throws SecurityException, NoSuchMethodException {

	}
}
