/*
 * Collects the models chosen for export, plus every model they reach through imports, together
 * with what each contributes. The factory walks the models breadth-first with one shared compiler.
 * For each file, read adds the file's project, plugins, named experiments and existing input files
 * to this instance, and returns the imported files, which the factory queues. The accessors return
 * the live collections. Projects, experiments and the data map keep insertion order; plugins come
 * out sorted.
 */
package gama.export;

import gaml.compiler.GamlStandaloneSetup;
import gaml.compiler.gaml.Import;
import gaml.compiler.gaml.Statement;
import gaml.compiler.validation.GamlModelBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;

/**
 * The models chosen for export and the models they import: the projects that hold them, the experiments they
 * declare, the data files they name and the plugins whose language they use.
 */
public final class ExportModels {

	/** An experiment, modelPath being the workspace path of its model such as /p/models/m.gaml. */
	public record Experiment(String modelPath, String name) {}

	private final Set<IProject> projects = new LinkedHashSet<>();
	private final Set<Experiment> experiments = new LinkedHashSet<>();
	/**
	 * Keyed by project; each value is a sorted set of absolute path strings, one set per project
	 * that had a model read.
	 */
	private final Map<IProject, Set<String>> dataFiles = new LinkedHashMap<>();
	/**
	 * A TreeSet keeps plugin names sorted and without duplicates, whatever order the models are
	 * read in.
	 */
	private final Set<String> plugins = new TreeSet<>();

	private ExportModels() {}

	/** Reads the selected model files and, through their imports, every model they need. */
	public static ExportModels of(final Collection<IFile> models) throws IOException {
		final var result = new ExportModels();
		final var builder = new GamlModelBuilder(GamlStandaloneSetup.doSetup());
		// The read set stops a model that is imported twice, or a cycle of imports, from being
		// compiled again. For example, if a imports b and b imports a, a is read and b is queued;
		// b is read and a is queued again; but add then returns false, so the loop ends.
		final var pending = new ArrayDeque<>(models);
		final var read = new HashSet<IFile>();
		while (!pending.isEmpty()) {
			final var model = pending.poll();
			if (read.add(model)) pending.addAll(result.read(model, builder));
		}
		return result;
	}

	/** Returns the models that this one imports. */
	private List<IFile> read(final IFile model, final GamlModelBuilder builder) throws IOException {
		final var name = model.getName().toLowerCase(Locale.ROOT);
		// Names are lower-cased first, so M.GAML passes. A file with no local location cannot be
		// resolved on disk, so it is rejected before any compilation.
		if (!name.endsWith(".gaml") && !name.endsWith(".experiment") || model.getLocation() == null)
			throw new IOException("Not a model file: " + model.getFullPath());
		final var problems = new ArrayList<String>();
		final var species =
				builder.compile(URI.createPlatformResourceURI(model.getFullPath().toString(), true), problems);
		// A null result means the model failed to compile; problems holds the messages that
		// compile collected.
		if (species == null) throw new IOException("The model " + model.getFullPath() + " does not compile: " + problems);
		final var syntax = species.getSyntax();
		final var folder = model.getLocation().toFile().toPath().getParent();
		projects.add(model.getProject());
		plugins.addAll(species.getPlugins());
		final var imports = new ArrayList<IFile>();
		for (final var iterator = syntax.eAllContents(); iterator.hasNext();) {
			final var element = iterator.next();
			// Experiment statements without a name are skipped.
			if (element instanceof Statement statement && "experiment".equals(statement.getKey())
					&& statement.getName() != null)
				experiments.add(new Experiment(model.getFullPath().toString(), statement.getName()));
			else if (element instanceof Import declaration) {
				// The import URI is percent-decoded and its backslashes become slashes before it
				// is resolved against the model's folder. For example, lib\a.gaml becomes
				// folder/lib/a.gaml.
				final var file = folder.resolve(URI.decode(declaration.getImportURI()).replace('\\', '/')).normalize();
				final var imported = ResourcesPlugin.getWorkspace().getRoot()
						.getFileForLocation(org.eclipse.core.runtime.Path.fromOSString(file.toString()));
				// Two conditions must hold: the file exists on disk, and the workspace maps it
				// into a project. Otherwise the error cites the import's line as found by
				// importLine.
				if (!Files.isRegularFile(file) || imported == null)
					throw new IOException(model.getFullPath() + ", line " + ModelDataPaths.importLine(syntax,
							declaration.getImportURI()) + ": the import " + declaration.getImportURI() + " names no file");
				imports.add(imported);
			}
		}
		// Paths that are only saved to are removed. A path that is saved to and also read
		// elsewhere stays as an input.
		final var data = new TreeSet<Path>(ModelDataPaths.staticInputs(syntax, folder));
		data.removeAll(ModelDataPaths.outputOnly(syntax, folder));
		// computeIfAbsent gives every project that was read an entry, even one whose models name
		// no data.
		final var files = dataFiles.computeIfAbsent(model.getProject(), project -> new TreeSet<>());
		// A literal such as "" or "." names the model's own folder, which holds models rather than data.
		for (final var path : data)
			if (Files.exists(path) && !path.equals(folder)) files.add(path.toString());
		return imports;
	}

	public Set<IProject> projects() {
		return projects;
	}

	public Set<Experiment> experiments() {
		return experiments;
	}

	public Map<IProject, Set<String>> dataFiles() {
		return dataFiles;
	}

	public Set<String> plugins() {
		return plugins;
	}
}
