/*
 * Stand-in for the host platform's export dialog (no registry serves it), as a command-line application: it takes
 * what the dialog would ask, shows what the dialog would list, and exports.
 *
 *   gama -application gama.ui.export.ExportApplication --projects FOLDER --model /p/models/m.gaml
 *       --experiment NAME@/p/models/m.gaml --output FILE.gamx [--title T] [--description D] [--image FILE]
 *       [--startup NAME@/p/models/m.gaml] [--plugin JAR] [--name ID] [--version V]
 *
 * --model, --experiment and --plugin may be repeated. The project folders of FOLDER are opened in the workspace.
 */
package gama.ui.export;

import gama.export.EmbeddedWorkspace;
import gama.export.ExportModels;
import gama.export.LauncherConfiguration;
import gama.export.SimulationPackageExporter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class ExportApplication implements IApplication {

	@Override
	public Object start(final IApplicationContext context) throws Exception {
		context.applicationRunning();
		final Map<String, List<String>> options = new HashMap<>();
		final var arguments = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		for (var index = 0; index + 1 < arguments.length; index += 2)
			options.computeIfAbsent(arguments[index].replaceFirst("^--", ""), key -> new ArrayList<>())
					.add(arguments[index + 1]);
		try {
			new EmbeddedWorkspace().registerProjects(Path.of(option(options, "projects", null)));
			if (!options.containsKey("model")) throw new IllegalArgumentException("Missing --model");
			final var root = ResourcesPlugin.getWorkspace().getRoot();
			final var models = ExportModels.of(options.getOrDefault("model", List.of()).stream()
					.map(model -> root.getFile(new org.eclipse.core.runtime.Path(model))).toList());
			for (final var experiment : models.experiments())
				System.out.println("Experiment " + experiment.name() + "@" + experiment.modelPath());
			models.dataFiles().forEach((project, files) -> files
					.forEach(file -> System.out.println("Data of " + project.getName() + ": " + file)));
			// Eclipse's NullProgressMonitor ignores task names, but this one prints each name
			// passed to beginTask and subTask, so the export's steps appear on standard output.
			// Its other methods, such as worked and isCanceled, are not overridden and behave as
			// NullProgressMonitor's do.
			final var monitor = new NullProgressMonitor() {
				@Override
				public void beginTask(final String name, final int totalWork) {
					System.out.println(name);
				}

				@Override
				public void subTask(final String name) {
					System.out.println(name);
				}
			};
			for (final var plugin : SimulationPackageExporter.dependencies(models, monitor))
				System.out.println("Plugin " + plugin.id() + " " + plugin.version()
						+ (plugin.standard() ? " (standard)" : plugin.automatic() ? " (automatic)" : "") + ": "
						+ plugin.reason());
			final var experiments = options.getOrDefault("experiment", List.of()).stream()
					.map(experiment -> new ExportModels.Experiment(experiment.substring(experiment.indexOf('@') + 1),
							experiment.substring(0, Math.max(0, experiment.indexOf('@')))))
					.toList();
			final var output = Path.of(option(options, "output", null));
			SimulationPackageExporter.export(models, experiments,
					new LauncherConfiguration(option(options, "title", ""), option(options, "description", ""),
							option(options, "image", ""), option(options, "startup", "").replace("@/", "@")),
					option(options, "name", models.projects().iterator().next().getName()),
					option(options, "version", "1.0.0"),
					options.getOrDefault("plugin", List.of()).stream().map(Path::of).toList(), output, monitor);
			System.out.println("Exported " + output);
			return EXIT_OK;
		} catch (final Exception refusal) {
			System.out.println("Export refused: " + refusal.getMessage());
			return 1;
		}
	}

	private static String option(final Map<String, List<String>> options, final String name, final String otherwise) {
		final var values = options.get(name);
		if (values != null) return values.get(0);
		if (otherwise == null) throw new IllegalArgumentException("Missing --" + name);
		return otherwise;
	}

	@Override
	public void stop() {}
}
