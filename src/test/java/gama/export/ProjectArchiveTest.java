/*
 * Writes workspace/p from an export folder into a .gamp archive, inspects it and extracts it; the
 * extraction is closed when the try block ends. It also checks a zip without a manifest: inspect
 * accepts it as legacy under a .zip name but refuses it under a .gamp name.
 */
package gama.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectArchiveTest {

	@TempDir
	Path temp;

	@Test
	void writesInspectsAndExtractsAProjectArchive() throws IOException {
		final var root = Files.createDirectories(temp.resolve("export/workspace/p/models"));
		Files.writeString(root.resolveSibling(".project"), TestPackages.project("p"));
		Files.writeString(root.resolve("m.gaml"), TestPackages.MODEL);
		final var archive = temp.resolve("out/p.gamp");
		ProjectArchive.write(temp.resolve("export"), archive,
				new ProjectArchive.Info(List.of("p"), "1.0", true, List.of(), List.of(), List.of(), 0, false), () -> false);
		final var description = ProjectArchive.inspect(archive).description();
		// Files: 2 counts the .project file and m.gaml.
		assertTrue(description.startsWith("Projects: p\nFiles: 2\nCreated with GAMA 1.0"), description);
		try (var extracted = ProjectArchive.extract(archive, () -> false)) {
			final var project = extracted.projects().get("p");
			assertEquals(extracted.directory().resolve("workspace/p"), project);
			assertEquals(TestPackages.MODEL, Files.readString(project.resolve("models/m.gaml")));
		}
		// Writing the same export to a .zip path, with the Info read back from the archive, throws
		// IOException.
		assertThrows(IOException.class, () -> ProjectArchive.write(temp.resolve("export"), temp.resolve("p.zip"),
				ProjectArchive.inspect(archive), () -> false));
	}

	@Test
	void readsALegacyZipWithoutManifestButNoSuchProjectArchive() throws IOException {
		// The legacy zip has entries under p/ with no workspace/ prefix and no manifest.
		final var legacy = temp.resolve("p.zip");
		try (var zip = new ZipOutputStream(Files.newOutputStream(legacy))) {
			zip.putNextEntry(new ZipEntry("p/.project"));
			zip.write(TestPackages.project("p").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("p/models/m.gaml"));
			zip.write(TestPackages.MODEL.getBytes(StandardCharsets.UTF_8));
		}
		final var info = ProjectArchive.inspect(legacy);
		assertTrue(info.legacy());
		assertTrue(info.description().endsWith("Legacy ZIP: no GAMA dependency manifest."), info.description());
		// Extraction still maps project p to its folder, even without the workspace/ prefix.
		try (var extracted = ProjectArchive.extract(legacy, () -> false)) {
			assertTrue(Files.isRegularFile(extracted.projects().get("p").resolve("models/m.gaml")));
		}
		final var renamed = Files.copy(legacy, temp.resolve("p.gamp"));
		// The same bytes under a .gamp name are refused instead of being read as legacy.
		assertThrows(IOException.class, () -> ProjectArchive.inspect(renamed));
	}
}
