/*
 * Starts a playable model player from prepared package content named by a system property. It
 * takes a session lease on that content, retrying briefly, and holds it for the whole player run.
 * While the lease is held it checks that the launch is private and isolated and that the runtime
 * is compatible. It then resolves the package's declared bundles before GAMA core starts, writes a
 * ready marker, and hands control to the simulation player application found in the extension
 * registry. stop forwards to that delegate once it exists.
 */
package gama.export;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/** Validates package identity and delegates to the generic simulation application contribution. */
public final class PackageApplication implements IApplication {

	/**
	 * Null until startPlayer creates the delegate; volatile so that stop, if called on another
	 * thread, sees the assigned value.
	 */
	private volatile IApplication player;

	@Override
	public Object start(final IApplicationContext context) throws Exception {
		final var content = System.getProperty(SimulationPackageLauncher.CONTENT_PROPERTY);
		if (content == null)
			throw new IOException("Playable model players require a prepared launch configuration");
		SimulationPackageSessions.Lease lease = null;
		// Up to 50 attempts 100 ms apart, about five seconds in all; each IOException from acquire
		// counts as retryable, and the one from the last attempt (49) is rethrown.
		for (int attempt = 0; attempt < 50 && lease == null; attempt++) try {
			lease = SimulationPackageSessions.acquire(java.nio.file.Path.of(content));
		} catch (IOException retryable) {
			if (attempt == 49) throw retryable;
			Thread.sleep(100);
		}
		// The lease is released once the player returns or fails.
		try (var active = lease) {
			return startPlayer(context);
		}
	}

	private Object startPlayer(final IApplicationContext context) throws Exception {
		final var content = System.getProperty(SimulationPackageLauncher.CONTENT_PROPERTY);
		// All three must hold: the content property is set, exported_runner is true, and
		// use_global_preference_store is exactly "false"; a missing store property also fails.
		if (content == null || !Boolean.getBoolean("exported_runner")
				|| !"false".equals(System.getProperty("use_global_preference_store")))
			throw new IOException("Playable model players require a private, prepared launch configuration");
		final var extracted = SimulationPackage.Extracted.open(java.nio.file.Path.of(content));
		final boolean ignoreVersions = Boolean.getBoolean(SimulationPackageLauncher.IGNORE_VERSION_REQUIREMENTS_PROPERTY);
		// When the runtime property is absent, an empty string is checked against the manifest's
		// requirement.
		if (!ignoreVersions)
			extracted.manifest().requireRuntime(System.getProperty("gama.package.runtime", ""));
		SimulationLaunchContext.fromPackage(extracted);
		final var instance = Platform.getInstanceLocation();
		final var configuration = Platform.getConfigurationLocation();
		// Real paths are compared so that links or relative forms cannot hide a shared location;
		// the configuration must be the content's runtime-configuration directory.
		if (instance == null || !instance.isSet()
				|| !InstallationLocation.toPath(instance.getURL()).toRealPath()
						.equals(extracted.workspace().toRealPath())
				|| !InstallationLocation.toPath(configuration.getURL()).toRealPath()
						.equals(extracted.content().resolve("runtime-configuration").toRealPath()))
			throw new IOException("Playable model player workspace or configuration is not isolated");
		final var dependencies = new ArrayList<org.osgi.framework.Bundle>();
		final var framework = org.osgi.framework.FrameworkUtil.getBundle(PackageApplication.class).getBundleContext();
		for (final var requirement : extracted.manifest().bundles()) {
			// A candidate matches on symbolic name and either an accepted version or, when
			// versions are ignored, a requirement with an empty artifact; the highest matching
			// version wins.
			final var bundle = java.util.Arrays.stream(framework.getBundles())
					.filter(candidate -> requirement.symbolicName().equals(candidate.getSymbolicName())
							&& (ignoreVersions
									&& requirement.artifact().isEmpty()
									|| requirement.accepts(candidate.getVersion().toString())))
					.max(java.util.Comparator.comparing(org.osgi.framework.Bundle::getVersion)).orElse(null);
			if (bundle == null)
				throw new IOException("Playable model bundle is missing or incompatible: "
						+ requirement.symbolicName());
			dependencies.add(bundle);
		}
		final var core = Platform.getBundle("gama.core");
		// Dependencies must be resolved before gama.core becomes active; on failure, the bundles
		// still in the INSTALLED state are listed.
		if (core == null || core.getState() == org.osgi.framework.Bundle.ACTIVE)
			throw new IOException("Playable model bootstrap must run before GAMA core initialization");
		if (!framework.getBundle(0).adapt(org.osgi.framework.wiring.FrameworkWiring.class)
				.resolveBundles(dependencies))
			throw new IOException("Cannot resolve playable model dependencies: "
					+ dependencies.stream().filter(bundle -> bundle.getState() == org.osgi.framework.Bundle.INSTALLED)
							.map(org.osgi.framework.Bundle::getSymbolicName).toList());
		final var extension = Platform.getExtensionRegistry().getExtension("org.eclipse.core.runtime.applications",
				"gama.ui.export.SimulationApplication");
		if (extension == null) throw new IOException("The simulation player application is not installed");
		final var parent = System.getProperty("gama.package.bootstrap.pid");
		// PackageBootstrap puts its own pid in this property, so a different pid here means the
		// launch moved to another process.
		if (parent != null && !parent.equals(Long.toString(ProcessHandle.current().pid())))
			throw new IOException("The pre-framework playable model bootstrap changed processes");
		// The marker records this pid and whether a bootstrap pid was passed.
		java.nio.file.Files.writeString(extracted.content().resolve("bootstrap.ready"),
				"Package dependencies resolved before GAMA initialization\npid=" + ProcessHandle.current().pid()
						+ "\nin-process=" + (parent != null) + "\n");
		// Only the first configuration element with a run child is used; its class attribute names
		// the delegate application.
		for (final var elements : extension.getConfigurationElements()) {
			final var runs = elements.getChildren("run");
			if (runs.length == 0) continue;
			player = (IApplication) runs[0].createExecutableExtension("class");
			return player.start(context);
		}
		throw new IOException("The simulation player application has no entry point");
	}

	@Override
	public void stop() {
		final var running = player;
		if (running != null) running.stop();
	}
}
