/*
 * Builds a package with TestPackages, extracts it into a sessions folder under the temporary
 * directory and reads its launch context from it. The tests check that the launcher settings come
 * back, and that a startup experiment the manifest does not export is refused.
 */
package gama.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimulationLaunchContextTest {

	@TempDir
	Path temp;

	private SimulationLaunchContext open(final LauncherConfiguration launcher) throws IOException {
		final var archive = TestPackages.write(temp, launcher);
		return SimulationLaunchContext.fromPackage(SimulationPackage.extract(archive, temp.resolve("sessions"), "1.0"));
	}

	@Test
	void readsTheLauncherSettingsOfAnExtractedPackage() throws IOException {
		// The image is staged under content/configuration, the folder that TestPackages.write
		// packs. The test therefore expects the context to give the image's path inside the
		// package, not the absolute splash path it was given.
		Files.createDirectories(temp.resolve("content/configuration"));
		Files.writeString(temp.resolve("content/configuration/gama-launcher-image"), "image");
		final var context = open(new LauncherConfiguration("Demo", "Two lines\nwith é", "/home/me/splash.png",
				"main@p/models/m.gaml"));
		assertEquals("Demo", context.configuration().title());
		assertEquals("Two lines\nwith é", context.configuration().description());
		assertEquals("configuration/gama-launcher-image", context.configuration().image());
		assertEquals(List.of("main@p/models/m.gaml"), context.selections());
	}

	@Test
	void refusesAStartupExperimentThatIsNotExported() {
		// The TestPackages manifest exports only main in p/models/m.gaml, so other@p/models/m.gaml
		// must fail.
		final var refusal = assertThrows(IOException.class,
				() -> open(new LauncherConfiguration("Demo", "", "", "other@p/models/m.gaml")));
		assertTrue(refusal.getMessage().contains("not exported"), refusal.getMessage());
	}
}
