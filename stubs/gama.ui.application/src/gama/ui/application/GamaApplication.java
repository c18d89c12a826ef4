/*
 * Stand-in for the host platform's modeling application (no registry serves it). DocumentApplication hands it the
 * documents that are not playable models: it loads the platform's bundles, as the real one does behind the startup
 * splash, and reports the documents it was handed, where the real one would open its workbench and editors.
 */
package gama.ui.application;

import gama.api.additions.GamaBundleLoader;
import gama.export.PackageDocuments;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;

public class GamaApplication implements IApplication {

	@Override
	public Object start(final IApplicationContext context) throws Exception {
		GamaBundleLoader.loadPlugins();
		final var display = Display.getCurrent();
		System.out.println("Modeler opens " + display.getData(PackageDocuments.PENDING_DOCUMENTS)
				+ " (startup arguments consumed: " + display.getData(PackageDocuments.ARGUMENTS_CONSUMED) + ")");
		return EXIT_OK;
	}

	@Override
	public void stop() {}
}
