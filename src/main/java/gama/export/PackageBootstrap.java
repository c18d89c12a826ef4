/*
 * Builds the launch command for a playable package. The package is prepared in the session
 * directory, and the current process is recorded against the prepared content while a lease on it
 * is held. The bootstrap pid and presentation properties are then appended. presentation reads the
 * title, description and optional splash image from the package configuration.
 */
package gama.export;

import java.util.ArrayList;
import java.util.List;

/** Prepares the private launch command for a playable simulation package. */
public final class PackageBootstrap {
	private PackageBootstrap() {}

	public static String[] prepare(final String packagePath, final String executablePath, final String runtime,
			final String target) throws Exception {
		final var prepared = SimulationPackageLauncher.prepare(java.nio.file.Path.of(packagePath),
				SimulationPackageSessions.directory(), java.nio.file.Path.of(executablePath),
				java.nio.file.Path.of(runtime), target);
		// Record this process as a user of the prepared content while holding its lock.
		try (var ignored = SimulationPackageSessions.acquire(prepared.content())) {
			SimulationPackageSessions.recordProcess(prepared.content(), ProcessHandle.current());
		}
		final var command = new ArrayList<>(prepared.command());
		// PackageApplication compares this pid with its own to detect a changed process.
		command.add("-Dgama.package.bootstrap.pid=" + ProcessHandle.current().pid());
		command.addAll(List.of(presentation(prepared.content().toString())));
		return command.toArray(String[]::new);
	}

	public static String[] presentation(final String packagePath) throws Exception {
		final var content = java.nio.file.Path.of(packagePath);
		final var context = SimulationLaunchContext.fromPackage(SimulationPackage.Extracted.open(content));
		// Each value is passed as a single array element without quoting, so a title of Ant colony
		// becomes -Dgama.package.title=Ant colony.
		final var arguments = new ArrayList<>(List.of("-Dgama.package.title=" + context.configuration().title(),
				"-Dgama.package.description=" + context.configuration().description()));
		// The splash option is added only for a non-blank image and always points to the fixed
		// gama-launcher-image file under the content's configuration directory.
		if (!context.configuration().image().isBlank())
			arguments.add("-Dgama.package.splash=" + content.resolve("configuration/gama-launcher-image"));
		return arguments.toArray(String[]::new);
	}
}
