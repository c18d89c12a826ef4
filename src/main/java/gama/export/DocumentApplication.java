/*
 * Starts as an Equinox application, gathers document paths from the command line and from SWT
 * open-document events, and opens them in order while every remaining document is a simulation
 * package. As soon as a document of another kind is pending, it removes its listener, stores the
 * not-yet-opened paths on the Display under PackageDocuments keys and starts the modeling
 * application from the extension registry, returning that application's result. The `modeler`
 * field links this hand-over to `stop`.
 */
package gama.export;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * Startup entry point for opening documents. Collects the documents given on the command line and those delivered
 * through SWT open-document events, opens simulation packages in the player, and hands over to the GAMA modeling
 * application as soon as any other kind of document has to be opened.
 */
public final class DocumentApplication implements IApplication {

	public static final String APPLICATION = "gama.export.DocumentApplication";

	/**
	 * Volatile so that `stop`, on whatever thread calls it, sees the instance assigned in
	 * `startModeler`; it stays null while only packages are opened.
	 */
	private volatile IApplication modeler;

	@Override
	public Object start(final IApplicationContext context) throws Exception {
		// Set before the Display below is created.
		if (System.getenv("WAYLAND_DISPLAY") != null) {
			System.setProperty("org.eclipse.swt.internal.gtk.disableWayland", "true");
		}
		Display.setAppName("Gama");
		// Reuses the calling thread's Display if it already has one.
		final var display = Display.getCurrent() == null ? new Display() : Display.getCurrent();
		StartupSplash.install(WorkbenchPlugin.getSplashShell(display));
		final var events = new ArrayList<String>();
		// Runs on the UI thread whenever the display dispatches, including inside the dialogs
		// below, so `events` can grow at any of those points; a null path is ignored.
		final Listener openDocumentListener = e -> {
			if (e.text != null) {
				events.add(e.text);
			}
		};
		display.addListener(SWT.OpenDocument, openDocumentListener);
		try {
			// A missing or non-String[] argument value yields no command-line documents.
			final var commandLine = context.getArguments().get("application.args") instanceof final String[] args
					? args : new String[0];
			final var commandLineDocuments = PackageDocuments.fromArguments(commandLine);
			// Pumps the event queue for 250 ms, sleeping 5 ms whenever it is idle, so that
			// natively delivered documents reach `events` before the list is built.
			if (PackageDocuments.shouldWaitForNativeDocuments("macosx".equals(Platform.getOS()),
					commandLineDocuments)) {
				final var deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(250);
				do {
					if (!display.readAndDispatch()) {
						Thread.sleep(5);
					}
				} while (System.nanoTime() < deadline);
			}
			// Command-line documents come first and event paths are appended only if not already
			// present: arguments [a] and events [a, b] give [a, b].
			final var pending = new ArrayList<String>(commandLineDocuments);
			for (final var event : events) {
				if (!pending.contains(event)) {
					pending.add(event);
				}
			}
			if (!PackageDocuments.packagesOnly(pending)) {
				display.removeListener(SWT.OpenDocument, openDocumentListener);
				// Stores an immutable copy, and a flag that is true only when there was at least
				// one document.
				display.setData(PackageDocuments.PENDING_DOCUMENTS, List.copyOf(pending));
				display.setData(PackageDocuments.ARGUMENTS_CONSUMED, !pending.isEmpty());
				return startModeler(context);
			}
			// Running takes down the launcher's splash window, so the shell that wraps it is released first.
			WorkbenchPlugin.unsetSplashShell(display);
			context.applicationRunning();
			// Owner for the progress and error dialogs; it is never opened here.
			final var window = new Shell(display);
			try {
				// Work list that grows as new events arrive; `events` is cleared because its
				// contents are already merged.
				final var documents = new ArrayList<String>(pending);
				events.clear();
				for (var index = 0; index < documents.size(); index++) {
					try {
						final var launch = SimulationPackageOpening.open(window, Path.of(documents.get(index)));
						// A null launch means there is no player to wait for.
						if (launch != null) {
							waitForPlayer(window, launch);
						}
					} catch (IOException | RuntimeException exception) {
						Platform.getLog(DocumentApplication.class)
								.log(new Status(IStatus.ERROR, "gama.export",
										"Unable to open playable model " + documents.get(index), exception));
						MessageDialog.openError(window, "Unable to open playable model", exception.getMessage());
					}
					// Paths received while the dialogs ran are appended, and the index-based loop
					// picks them up.
					documents.addAll(events);
					events.clear();
					// One non-package among the unopened documents hands over all of them: with
					// [p1, m, p2] where m is not a package, index 0 passes [m, p2].
					final var handoff = documents.subList(index + 1, documents.size())
							.stream().anyMatch(document -> !PackageDocuments.isPackage(document));
					if (handoff) {
						display.removeListener(SWT.OpenDocument, openDocumentListener);
						display.setData(PackageDocuments.PENDING_DOCUMENTS,
								List.copyOf(documents.subList(index + 1, documents.size())));
						display.setData(PackageDocuments.ARGUMENTS_CONSUMED, Boolean.TRUE);
						return startModeler(context);
					}
				}
			} finally {
				window.dispose();
			}
			return EXIT_OK;
		} finally {
			// Also runs after the modeler's `start` has returned.
			if (!display.isDisposed()) {
				display.removeListener(SWT.OpenDocument, openDocumentListener);
				display.dispose();
			}
		}
	}

	/**
	 * Shows a progress dialog while the simulation player starts up. A startup failure is rethrown as an
	 * {@link IOException}.
	 */
	private static void waitForPlayer(final Shell owner, final SimulationPackageOpening.Launch launch)
			throws IOException, InterruptedException {
		try {
			// Runs in a forked thread and cannot be cancelled.
			new ProgressMonitorDialog(owner).run(true, false, monitor -> {
				monitor.beginTask("Opening simulation player", IProgressMonitor.UNKNOWN);
				try {
					SimulationPackageOpening.awaitStartup(launch);
				} catch (final IOException exception) {
					throw new InvocationTargetException(exception);
				} finally {
					monitor.done();
				}
			});
		} catch (final InvocationTargetException exception) {
			// Keeps the cause's message and the cause itself.
			throw new IOException(exception.getCause().getMessage(), exception.getCause());
		}
	}

	/**
	 * Takes the first configuration element with a `run` child, instantiates its `class` attribute
	 * and starts it with this same context; if there is no extension or no such element, it throws
	 * an IOException.
	 */
	private Object startModeler(final IApplicationContext context) throws Exception {
		final var extension = Platform.getExtensionRegistry()
				.getExtension("org.eclipse.core.runtime.applications", "gama.ui.application.GamaApplication");
		if (extension == null) {
			throw new IOException("The GAMA modeling application is not installed");
		}
		for (final var configuration : extension.getConfigurationElements()) {
			final var runs = configuration.getChildren("run");
			if (runs.length != 0) {
				modeler = (IApplication) runs[0].createExecutableExtension("class");
				return modeler.start(context);
			}
		}
		throw new IOException("The GAMA modeling application has no entry point");
	}

	@Override
	public void stop() {
		// Read once so the null check and the call use the same instance.
		final var modeler = this.modeler;
		if (modeler != null) {
			modeler.stop();
		}
	}
}
