/*
 * Writes, inspects and extracts packages. The tests check that extraction refuses entries that
 * escape, collide, are undeclared or exceed the limits, and refuses a package needing a newer
 * runtime. After each refusal the sessions folder must be empty. The archive helper builds the zip
 * by hand so a test can add entries that SimulationPackage.write would not produce.
 */
package gama.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimulationPackageTest {

	@TempDir
	Path temp;

	private static final LauncherConfiguration LAUNCHER = new LauncherConfiguration("Demo", "", "", "");

	@Test
	void writesInspectsAndExtractsAPackage() throws IOException {
		final var archive = TestPackages.write(temp, LAUNCHER);
		final var manifest = SimulationPackage.inspect(archive);
		assertEquals(TestPackages.manifest("0.0.0-SNAPSHOT",
				new SimulationPackageManifest.BundleRequirement("gama.core", "1.0.0", "")), manifest);
		final var extracted = SimulationPackage.extract(archive, temp.resolve("sessions"), "1.0");
		// Extraction creates the session's content folder under the given sessions folder.
		assertTrue(extracted.content().startsWith(temp.resolve("sessions")));
		assertEquals(TestPackages.MODEL, Files.readString(extracted.workspace().resolve("p/models/m.gaml")));
		assertEquals(manifest, SimulationPackage.Extracted.open(extracted.content()).manifest());
	}

	/** A package of the test content with the extra entries and the manifest's runtime. */
	private Path archive(final String runtime, final Map<String, String> extra) throws IOException {
		final var archive = Files.createTempFile(temp, "package", ".gamx");
		final var manifest = new StringWriter();
		// The manifest goes into the zip as the text Properties.store writes.
		TestPackages.manifest(runtime).properties().store(manifest, null);
		try (var zip = new ZipOutputStream(Files.newOutputStream(archive))) {
			// Map.of gives no fixed order, so the entries land in any order in the zip.
			for (final var entry : Map.of("workspace/p/.project", TestPackages.project("p"), "workspace/p/models/m.gaml",
					TestPackages.MODEL, "configuration/gama-launcher.properties", LAUNCHER.serialize(),
					"manifest.properties", manifest.toString()).entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
			}
			// The extra entries follow the base content, so each one adds to an otherwise valid
			// package.
			for (final var entry : extra.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return archive;
	}

	private void refused(final String message, final Path archive, final SimulationPackage.Limits limits) {
		final var sessions = temp.resolve("refused");
		final var refusal =
				assertThrows(IOException.class, () -> SimulationPackage.extract(archive, sessions, "1.0", limits));
		assertTrue(refusal.getMessage().contains(message), refusal.getMessage());
		// The refused folder may exist after a refusal but must hold nothing.
		assertFalse(Files.exists(sessions) && sessions.toFile().list().length > 0, "nothing is left behind");
	}

	@Test
	void refusesWhatWouldEscapeCollideOrOverflowOnExtraction() throws IOException {
		final var limits = SimulationPackage.DEFAULT_LIMITS;
		// Two parent steps take this entry out of the workspace and out of the content folder.
		refused("Non-portable", archive("1.0", Map.of("workspace/../../escaped.txt", "x")), limits);
		// M.gaml differs from m.gaml only in case, so the two would be one file on a
		// case-insensitive file system.
		refused("Conflicting", archive("1.0", Map.of("workspace/p/models/M.gaml", "x")), limits);
		// No bundle requirement in the manifest declares plugins/extra.jar.
		refused("Undeclared plugin", archive("1.0", Map.of("plugins/extra.jar", "x")), limits);
		// These limits are tighter than the defaults, so the ten-byte big.csv added to the base
		// entries is expected to break them.
		refused("size limits", archive("1.0", Map.of("workspace/p/big.csv", "0123456789")),
				new SimulationPackage.Limits(10, 9, 1000));
		final var sessions = temp.resolve("sessions");
		final var newer = archive("2.0", Map.of());
		// The manifest asks for runtime 2.0 and the host gives 1.9.9.
		assertThrows(SimulationPackageManifest.CompatibilityException.class,
				() -> SimulationPackage.extract(newer, sessions, "1.9.9"));
	}
}
