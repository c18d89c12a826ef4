/*
 * Stand-in for the host platform's simulation player (no registry serves it). PackageApplication hands over to it
 * once the package is checked: it opens the package's embedded projects, compiles the model of the startup
 * experiment, reports that the player is up (player.ready) and shows a window in place of the real player's
 * workbench, until that window is closed.
 */
package gama.ui.export;

import gama.export.EmbeddedWorkspace;
import gama.export.SimulationLaunchContext;
import gama.export.SimulationPackage;
import gama.export.SimulationPackageLauncher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SimulationApplication implements IApplication {

	@Override
	public Object start(final IApplicationContext context) throws Exception {
		final var extracted =
				SimulationPackage.Extracted.open(Path.of(System.getProperty(SimulationPackageLauncher.CONTENT_PROPERTY)));
		final var launch = SimulationLaunchContext.fromPackage(extracted);
		final var workspace = new EmbeddedWorkspace();
		workspace.registerProjects();
		final var experiment = launch.configuration().startupExperiment().isBlank() ? launch.selections().get(0)
				: launch.configuration().startupExperiment();
		final var model = "/" + experiment.substring(experiment.indexOf('@') + 1);
		workspace.compile(model);
		final var status = "Playing " + launch.configuration().title() + ": compiled " + model + ", experiment "
				+ experiment.substring(0, experiment.indexOf('@'));
		System.out.println(status);
		final var display = new Display();
		final var window = new Shell(display);
		window.setText(launch.configuration().title());
		window.setLayout(new FillLayout());
		new Label(window, SWT.WRAP).setText(status + "\n\n" + launch.configuration().description());
		window.setSize(600, 200);
		window.open();
		context.applicationRunning();
		Files.writeString(launch.content().resolve("player.ready"), experiment + "\n");
		while (!window.isDisposed()) if (!display.readAndDispatch()) display.sleep();
		display.dispose();
		return EXIT_OK;
	}

	@Override
	public void stop() {}
}
