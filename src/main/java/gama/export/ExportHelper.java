package gama.export;

import java.nio.file.Path;

/** Paths of the running playable model. */
public final class ExportHelper {

	private ExportHelper() {}

	/**
	 * The absolute path of a path inside the embedded workspace: the workspace folder of the content that the
	 * gama.package.content property names, which PackageApplication has checked as the instance location.
	 */
	public static String toAbsoluteFromEmbeddedWorkspacePath(final String path) {
		final var content = System.getProperty(SimulationPackageLauncher.CONTENT_PROPERTY);
		if (content == null) throw new IllegalStateException("No playable model is running");
		return Path.of(content, "workspace").resolve(path.replaceFirst("^/+", "")).toAbsolutePath().normalize()
				.toString();
	}
}
