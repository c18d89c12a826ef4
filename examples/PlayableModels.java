/*
 * The library calls of gama.export that no application of this repository makes, one command each. Run it with
 * the jars of the assembled installation (see README.md):
 *
 *   java -cp "target/gama/plugins/*" examples/PlayableModels.java COMMAND ARGUMENTS
 *
 *   inspect PACKAGE.gamx                      the manifest of a package
 *   extract PACKAGE.gamx FOLDER               extracts a package into a new folder under FOLDER
 *   bootstrap PACKAGE.gamx INSTALLATION       prepares a package and plays it in this process
 *   sessions                                  the player sessions
 *   delete SESSION                            removes a player session
 *   project-write FOLDER ARCHIVE.gamp NAME... writes the projects FOLDER/workspace/NAME to a project archive
 *   project-inspect ARCHIVE.gamp              describes a project archive
 *   project-extract ARCHIVE.gamp              extracts a project archive into a temporary folder
 *   artifacts WORKSPACE save FOLDER | zip FILE.zip | discard
 *                                             tracks the files of WORKSPACE while you change them
 */
import gama.export.PackageBootstrap;
import gama.export.ProjectArchive;
import gama.export.SimulationArtifacts;
import gama.export.SimulationPackage;
import gama.export.SimulationPackageSessions;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class PlayableModels {

	public static void main(final String[] args) throws Exception {
		switch (args[0]) {
			case "inspect" -> {
				final var manifest = SimulationPackage.inspect(Path.of(args[1]));
				System.out.println(manifest.id() + " " + manifest.version() + ", runtime " + manifest.runtimeVersion());
				manifest.experiments().forEach(experiment -> System.out.println("Experiment " + experiment.selection()));
				manifest.bundles().forEach(bundle -> System.out.println("Requires " + bundle.symbolicName() + " "
						+ bundle.version() + (bundle.artifact().isEmpty() ? " from the host" : " in " + bundle.artifact())));
			}
			case "extract" -> System.out.println("Extracted into "
					+ SimulationPackage.extract(Path.of(args[1]), Path.of(args[2]), "0.0.0-SNAPSHOT").content());
			case "bootstrap" -> {
				final var command = PackageBootstrap.prepare(args[1], args[2], args[2] + "/gama", "0.0.0-SNAPSHOT");
				System.out.println(String.join(" ", command));
				// The words after -vmargs are system properties, the others before it the framework's arguments.
				final var vmargs = Arrays.asList(command).indexOf("-vmargs");
				for (final var property : List.of(command).subList(vmargs + 1, command.length)) {
					final var pair = property.substring(2).split("=", 2);
					System.setProperty(pair[0], pair[1]);
				}
				System.out.println("Player ended with " + EclipseStarter.run(List.of(command).subList(1, vmargs).stream()
						.filter(argument -> !argument.startsWith("--launcher.")).toArray(String[]::new), null));
			}
			case "sessions" -> SimulationPackageSessions.list(SimulationPackageSessions.directory())
					.forEach(session -> System.out.println(session.content() + " " + session.id() + " " + session.version()
							+ ", created " + session.created() + " from " + session.source()
							+ (session.running() ? ", running" : "")));
			case "delete" -> SimulationPackageSessions.delete(SimulationPackageSessions.directory(), Path.of(args[1]));
			case "project-write" -> ProjectArchive.write(Path.of(args[1]), Path.of(args[2]),
					new ProjectArchive.Info(List.of(args).subList(3, args.length), "0.0.0-SNAPSHOT", true, List.of(),
							List.of(), List.of(), 0, false), () -> false);
			case "project-inspect" -> System.out.println(ProjectArchive.inspect(Path.of(args[1])).description());
			case "project-extract" -> ProjectArchive.extract(Path.of(args[1]), () -> false).projects()
					.forEach((name, folder) -> System.out.println(name + " extracted to " + folder));
			case "artifacts" -> {
				final var workspace = Path.of(args[1]);
				final var artifacts = new SimulationArtifacts();
				artifacts.initialize(workspace);
				System.out.println("Change files under " + workspace + ", then press Enter");
				System.in.read();
				System.out.println("Changed: " + artifacts.hasChanges(workspace));
				switch (args[2]) {
					case "save" -> System.out.println("Saved: "
							+ artifacts.save(workspace, Path.of(args[3]), new NullProgressMonitor()));
					case "zip" -> artifacts.saveZip(workspace, Path.of(args[3]), new NullProgressMonitor());
					default -> artifacts.discard(workspace);
				}
				artifacts.releaseOriginals();
			}
			default -> System.out.println("Unknown command " + args[0]);
		}
	}
}
