/*
 * Opens a playable model archive by resolving its real path, inspecting it and requiring the
 * `eclipse.launcher` system property, then preparing a session under a progress dialog and
 * starting the player process. Preparation runs in a loop: a compatibility failure asks the user
 * once whether to override, and if they agree, preparation reruns with the acceptance flag set.
 * Any other failure, or a second compatibility failure, becomes an `IOException`. `awaitStartup`
 * takes the non-null result of `open` and polls the session content directory for the marker the
 * player writes once its workbench is up.
 */
package gama.export;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Prepares and starts a playable model player through the installed GAMA native launcher.
 */
public final class SimulationPackageOpening {

	/**
	 * Pairs the prepared session with its started process; `awaitStartup` reads the content path
	 * from the first and polls the second for an early exit.
	 */
	public record Launch(SimulationPackageLauncher.Prepared prepared, Process process) {}

	private SimulationPackageOpening() {}

	/**
	 * Returns null when the user declines the compatibility prompt; otherwise returns a launch
	 * whose process has already been started.
	 */
	public static Launch open(final Shell shell, final Path archive) throws IOException, InterruptedException {
		final Path model = archive.toRealPath();
		SimulationPackage.inspect(model);
		final String launcher = System.getProperty("eclipse.launcher");
		if (launcher == null || launcher.isBlank()) {
			throw new IOException(
					"Playable model launching requires an installed GAMA native launcher; it is unavailable in this development launch");
		}

		// The dialog runs the runnable in a forked thread and a lambda cannot assign a local, so
		// the prepared result travels back through this reference.
		final AtomicReference<SimulationPackageLauncher.Prepared> prepared = new AtomicReference<>();
		boolean acceptedCompatibility = false;
		while (true) {
			// Effectively final copy of the flag for the lambda; it is true only on the retry
			// after the user chose to open anyway.
			final boolean accepted = acceptedCompatibility;
			try {
				new ProgressMonitorDialog(shell).run(true, false, monitor -> {
					monitor.beginTask("Preparing playable model", IProgressMonitor.UNKNOWN);
					try {
						prepared.set(SimulationPackageLauncher.prepare(model,
								SimulationPackageSessions.directory(),
								InstallationLocation.toPath(Platform.getInstallLocation().getURL()), Path.of(launcher),
								"0.0.0-SNAPSHOT", accepted));
					} catch (final IOException e) {
						// The dialog's runnable may only throw `InvocationTargetException` or
						// `InterruptedException`, so the `IOException` is wrapped here and its
						// cause is inspected below.
						throw new InvocationTargetException(e);
					} finally {
						monitor.done();
					}
				});
				break;
			} catch (final InvocationTargetException e) {
				// Prompts at most once: a repeat compatibility failure after acceptance, or any
				// other cause, is reported instead.
				if (accepted || !(e.getCause() instanceof SimulationPackageManifest.CompatibilityException)) {
					throw new IOException("Unable to prepare playable model: " + e.getCause().getMessage(),
							e.getCause());
				}
				final MessageDialog confirmation = new MessageDialog(shell, "Playable model compatibility", null,
						e.getCause().getMessage() + "\n\nOpen anyway will ignore GAMA and host plugin version "
								+ "requirements for this launch only. The model may fail, behave incorrectly or crash. "
								+ "Missing plugins and archive integrity checks cannot be bypassed.",
						MessageDialog.WARNING, new String[] { "OK", "Open anyway..." }, 0);
				// Button index 1 is "Open anyway..."; index 0, or closing the dialog, abandons the
				// open.
				if (confirmation.open() != 1) {
					return null;
				}
				acceptedCompatibility = true;
			}
		}
		final SimulationPackageLauncher.Prepared ready = prepared.get();
		return new Launch(ready, ready.start());
	}

	public static void awaitStartup(final Launch launch) throws IOException, InterruptedException {
		// Up to 120 rounds, each waiting up to one second on the process, give the two-minute
		// limit named below. `waitFor` returns early, with true, only if the player exits.
		for (int attempt = 0; attempt < 120; attempt++) {
			if (Files.isRegularFile(launch.prepared().content().resolve("player.ready"))) {
				return;
			}
			if (launch.process().waitFor(1, TimeUnit.SECONDS)) {
				throw new IOException("The simulation player exited before opening its workbench (exit "
						+ launch.process().exitValue() + ").\nSession and startup log: "
						+ launch.prepared().content());
			}
		}
		// Timing out leaves the player process running.
		throw new IOException("The simulation player has not reported startup after two minutes. It has not been "
				+ "stopped.\nSession and startup log: " + launch.prepared().content());
	}
}
