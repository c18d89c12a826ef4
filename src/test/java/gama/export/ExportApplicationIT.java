/*
 * Runs the installed export application to turn a demo project into a .gamx, then checks the
 * archive's manifest, its staged files and its rewritten data path. It then plays the archive and
 * checks three exports that must be refused. The export helper changes only the experiment and the
 * output file. The workspace, projects folder, title, image and startup selection stay the same
 * for every call.
 */
package gama.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportApplicationIT {

	@TempDir
	Path temp;

	private InstalledLauncher.Run export(final String experiment, final Path output) throws Exception {
		final var arguments = new ArrayList<>(List.of("-data", temp.resolve("workspace").toString(), "-application",
				"gama.ui.export.ExportApplication", "--projects", temp.resolve("projects").toString(), "--model",
				"/demo/models/demo.gaml", "--experiment", experiment, "--output", output.toString(), "--title", "Demo",
				"--image", temp.resolve("splash.png").toString(), "--startup", "main@/demo/models/demo.gaml"));
		return InstalledLauncher.run(temp, arguments.toArray(String[]::new));
	}

	@Test
	void exportsAProjectAsAPlayablePackage() throws Exception {
		final var models = Files.createDirectories(temp.resolve("projects/demo/models"));
		Files.writeString(models.resolveSibling(".project"), TestPackages.project("demo"));
		// From projects/demo/models, ../../../data reaches temp/data, outside the project. The
		// save target ../results/out.csv is only written, so people.csv is the one data file.
		Files.writeString(models.resolve("demo.gaml"), """
				model demo
				import "people.gaml"
				global {
					file people <- csv_file("../../../data/people.csv");
					reflex end when: cycle = 10 { save [cycle] to: "../results/out.csv" format: "csv"; }
				}
				experiment main type: gui {}
				""");
		Files.writeString(models.resolve("people.gaml"), "model people\nspecies person {}\n");
		Files.writeString(Files.createDirectories(temp.resolve("data")).resolve("people.csv"), "id\n1\n");
		Files.writeString(temp.resolve("splash.png"), "image");
		final var archive = temp.resolve("out/demo.gamx");
		final var run = export("main@/demo/models/demo.gaml", archive);
		assertEquals(0, run.exit(), run.output());
		assertTrue(run.output().contains("Data of demo: " + temp.resolve("data/people.csv")), run.output());
		// The only required bundle expected is gama.core 1.0.0 with an empty artifact.
		assertEquals(TestPackages.manifest("0.0.0-SNAPSHOT",
				new SimulationPackageManifest.BundleRequirement("gama.core", "1.0.0", "")).bundles(),
				SimulationPackage.inspect(archive).bundles());
		// The manifest names the model without the leading slash of its workspace path
		// /demo/models/demo.gaml.
		assertEquals(List.of(new SimulationPackageManifest.Experiment("demo/models/demo.gaml", "main")),
				SimulationPackage.inspect(archive).experiments());
		try (var zip = new ZipFile(archive.toFile())) {
			// The single data file is staged as _package_data/0 inside the demo project. The
			// literal is rewritten relative to the models folder, which gives
			// ../_package_data/0/people.csv.
			assertTrue(new String(zip.getInputStream(zip.getEntry("workspace/demo/models/demo.gaml")).readAllBytes())
					.contains("csv_file(\"../_package_data/0/people.csv\")"));
			assertTrue(zip.getEntry("workspace/demo/_package_data/0/people.csv") != null);
			assertTrue(zip.getEntry("workspace/demo/models/people.gaml") != null);
		}
		final var launch = SimulationLaunchContext.fromPackage(SimulationPackage.extract(archive, temp.resolve("x"), "1"));
		// The image is named at its fixed place in the package, and the startup selection loses
		// its leading slash. No description was given, so it reads as blank.
		assertEquals(new LauncherConfiguration("Demo", "", "configuration/gama-launcher-image", "main@demo/models/demo.gaml"),
				launch.configuration());
		// Passing the archive path alone as a document plays it; player.ready in the new session
		// shows that the player started.
		final var opened = InstalledLauncher.run(temp, archive.toString());
		assertEquals(0, opened.exit(), opened.output());
		final var content = SimulationPackageSessions.list(temp.resolve(".gama/package-sessions")).get(0).content();
		assertTrue(Files.isRegularFile(content.resolve("player.ready")));

		final var undiscovered = export("other@/demo/models/demo.gaml", temp.resolve("out/other.gamx"));
		// other is not an experiment of demo.gaml, so the export ends with exit code 1.
		assertEquals(1, undiscovered.exit());
		assertTrue(undiscovered.output().contains("Choose experiments discovered in the selected models"));
		// A .zip destination is refused. So is a .gamx placed inside the exported project's own
		// models folder.
		assertTrue(export("main@/demo/models/demo.gaml", temp.resolve("out/demo.zip")).output()
				.contains("Choose a playable model destination file with the .gamx extension"));
		assertTrue(export("main@/demo/models/demo.gaml", models.resolve("demo.gamx")).output()
				.contains("The playable model destination must be outside the exported projects"));
	}
}
