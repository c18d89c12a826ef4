package gama.export;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Package contents laid out as the exporter stages them: one project p with the model p/models/m.gaml. */
final class TestPackages {

	static final String MODEL = "model m\n\nexperiment main type: gui {}\n";

	private TestPackages() {}

	static String project(final String name) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>" + name
				+ "</name><comment></comment><projects></projects><buildSpec></buildSpec><natures></natures>"
				+ "</projectDescription>\n";
	}

	/** Writes the content of a package in folder, with the given launcher settings. */
	static Path content(final Path folder, final LauncherConfiguration launcher) throws IOException {
		Files.createDirectories(folder.resolve("workspace/p/models"));
		Files.createDirectories(folder.resolve("configuration"));
		Files.writeString(folder.resolve("workspace/p/.project"), project("p"));
		Files.writeString(folder.resolve("workspace/p/models/m.gaml"), MODEL);
		Files.writeString(folder.resolve("configuration/gama-launcher.properties"), launcher.serialize());
		return folder;
	}

	static SimulationPackageManifest manifest(final String runtime,
			final SimulationPackageManifest.BundleRequirement... bundles) {
		return new SimulationPackageManifest("demo", "1.0", runtime,
				List.of(new SimulationPackageManifest.Experiment("p/models/m.gaml", "main")), List.of(bundles));
	}

	/** Writes a playable package requiring gama.core from the host. */
	static Path write(final Path folder, final LauncherConfiguration launcher) throws IOException {
		final var archive = folder.resolve("demo.gamx");
		SimulationPackage.write(content(folder.resolve("content"), launcher), archive,
				manifest("0.0.0-SNAPSHOT", new SimulationPackageManifest.BundleRequirement("gama.core", "1.0.0", "")));
		return archive;
	}
}
