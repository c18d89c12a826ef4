/*
 * Bundles the paths, launcher settings and exported experiment selections needed to start an
 * extracted simulation package, and rejects inconsistent combinations at construction.
 */
package gama.export;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Packaged resources validated for a standalone launcher start.
 */
public record SimulationLaunchContext(Path content,
		Path workspace,
		LauncherConfiguration configuration,
		List<String> selections,
		String defaultModel) {
	/**
	 * Paths become absolute and normalized, and selections are copied into an immutable list; a
	 * startup experiment that is not blank must be one of the selections.
	 */
	public SimulationLaunchContext {
		content = content.toAbsolutePath().normalize();
		workspace = workspace.toAbsolutePath().normalize();
		selections = List.copyOf(selections);
		if (configuration == null || selections.isEmpty() || selections.stream().anyMatch(String::isBlank))
			throw new IllegalArgumentException("A simulation launch context requires experiments and presentation settings");
		if (!configuration.startupExperiment().isBlank() && !selections.contains(configuration.startupExperiment()))
			throw new IllegalArgumentException("The configured default experiment is not exported");
	}

	/**
	 * Builds a context from an extracted package. The launcher properties file must be a regular
	 * file of at most 1 MiB, the home image must be either absent or at its single allowed path,
	 * and the selections follow the order of the manifest's experiments.
	 */
	public static SimulationLaunchContext fromPackage(final SimulationPackage.Extracted launch) throws IOException {
		final var content = launch.content().toRealPath();
		final var properties = content.resolve("configuration/gama-launcher.properties");
		if (!Files.isRegularFile(properties) || Files.size(properties) > 1048576L)
			throw new IOException("Playable model launcher settings are missing or exceed 1 MiB");
		try {
			final var configuration = LauncherConfiguration.load(content);
			if (!configuration.image().isEmpty() && (!"configuration/gama-launcher-image".equals(configuration.image())
					|| !Files.isRegularFile(content.resolve("configuration/gama-launcher-image"))))
				throw new IOException("The playable model home image is missing or has an invalid path");
			return new SimulationLaunchContext(content, launch.workspace(), configuration,
					launch.manifest().experiments().stream().map(SimulationPackageManifest.Experiment::selection)
							.toList(),
					"");
		} catch (final IllegalArgumentException e) {
			// Validation errors from loading or from the constructor are rethrown as IOException,
			// with the original kept as the cause.
			throw new IOException("Invalid playable model launch configuration: " + e.getMessage(), e);
		}
	}
}
