/*
 * Stages one project whose model names data outside the project, a data folder written with
 * backslashes, and a file already inside the project. It then checks the rewritten model, the
 * copied data and the stored file encoding.
 */
package gama.export;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageProjectStagerTest {

	@TempDir
	Path temp;

	@Test
	void stagesDataOutsideTheProjectAndPointsTheModelAtIt() throws IOException {
		final var project = Files.createDirectories(temp.resolve("projects/p"));
		Files.createDirectories(project.resolve("models"));
		Files.createDirectories(project.resolve("includes"));
		Files.createDirectories(temp.resolve("data/maps"));
		Files.writeString(project.resolve(".project"), TestPackages.project("p"));
		Files.writeString(project.resolve("includes/local.csv"), "x\n");
		Files.writeString(temp.resolve("data/people.csv"), "id\n1\n");
		Files.writeString(temp.resolve("data/maps/a.asc"), "0\n");
		Files.writeString(project.resolve("models/m.gaml"), """
				model m
				global {
					file people <- csv_file("../../../data/people.csv");
					string maps <- '..\\\\..\\\\..\\\\data\\\\maps\\\\';
					file local <- csv_file("../includes/local.csv");
					// "../../../data/people.csv" stays in this comment
				}
				""");
		final var sources = List.of(new PackageProjectStager.Source(project.resolve(".project"), "p/.project", UTF_8),
				new PackageProjectStager.Source(project.resolve("models/m.gaml"), "p/models/m.gaml", UTF_8),
				new PackageProjectStager.Source(project.resolve("includes/local.csv"), "p/includes/local.csv", UTF_8));
		final var staging = temp.resolve("staging");
		// Keys are project names, and values are the absolute data paths staged for that project.
		// The expected output gives data/maps index 0 and data/people.csv index 1.
		PackageProjectStager.stage(staging, sources, Map.of("p",
				Set.of(temp.resolve("data/people.csv"), temp.resolve("data/maps"), project.resolve("includes/local.csv"))),
				() -> false);
		final var workspace = staging.resolve("workspace/p");
		assertEquals("""
				model m
				global {
					file people <- csv_file("../_package_data/1/people.csv");
					string maps <- '../_package_data/0/maps/';
					file local <- csv_file("../includes/local.csv");
					// "../../../data/people.csv" stays in this comment
				}
				""", Files.readString(workspace.resolve("models/m.gaml")));
		assertEquals("id\n1\n", Files.readString(workspace.resolve("_package_data/1/people.csv")));
		assertTrue(Files.isRegularFile(workspace.resolve("_package_data/0/maps/a.asc")));
		// Each source's charset is recorded per file in the project's resource preferences.
		assertTrue(Files.readString(workspace.resolve(".settings/org.eclipse.core.resources.prefs"))
				.contains("encoding/models/m.gaml=UTF-8"));
	}
}
