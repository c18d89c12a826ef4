package gama.export;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * How a playable model presents itself: title, description, home image and the experiment it starts with (a
 * selection such as {@code name@p/models/m.gaml}, or blank). Stored in the package as
 * configuration/gama-launcher.properties.
 */
public record LauncherConfiguration(String title, String description, String image, String startupExperiment) {

	/** Reads the settings of an extracted package; a missing key reads as blank. */
	public static LauncherConfiguration load(final Path content) throws IOException {
		final var properties = new Properties();
		try (var input = Files.newBufferedReader(content.resolve("configuration/gama-launcher.properties"), UTF_8)) {
			properties.load(input);
		}
		return new LauncherConfiguration(properties.getProperty("title", ""), properties.getProperty("description", ""),
				properties.getProperty("image", ""), properties.getProperty("startup.experiment", ""));
	}

	/**
	 * The text that load reads back. A chosen image is named at the place where the exporter copies it in the
	 * package.
	 */
	public String serialize() throws IOException {
		final var properties = new Properties();
		properties.setProperty("title", title);
		properties.setProperty("description", description);
		properties.setProperty("image", image.isBlank() ? "" : "configuration/gama-launcher-image");
		properties.setProperty("startup.experiment", startupExperiment);
		final var text = new StringWriter();
		properties.store(text, "Playable model launcher");
		return text.toString();
	}
}
