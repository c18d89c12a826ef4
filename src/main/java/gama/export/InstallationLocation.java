package gama.export;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

/** A file: location of the platform (install, instance or configuration) as a path. */
final class InstallationLocation {

	private InstallationLocation() {}

	/** The platform may leave characters such as spaces unescaped in that URL; its path is then taken as it is. */
	static Path toPath(final URL location) {
		try {
			return Path.of(location.toURI());
		} catch (final URISyntaxException | IllegalArgumentException unescaped) {
			return Path.of(location.getPath());
		}
	}
}
