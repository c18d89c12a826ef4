/*
 * Resolves the plugins that GAMA models need and builds a playable model package from chosen
 * experiments, project files, data and plugin JARs. Both the dependency listing and the export
 * start from sorted root bundles, walk their OSGi wiring through closure, and classify each bundle
 * through dependency as host-supplied, embeddable or blocked. Export first checks every input:
 * experiments, destination, projects and data. It then gathers project files recursively through
 * collect, builds the manifest's bundle requirements, and copies everything into a temporary
 * staging directory. Finally it writes the package and always deletes the staging tree.
 * Cancellation is polled throughout and surfaces as OperationCanceledException.
 */
package gama.export;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Creates a playable model package. Every plugin is selected by symbolic name
 * and exact version.
 */
public final class SimulationPackageExporter {

	/**
	 * Only static methods are offered, so no instance is ever created.
	 */
	private SimulationPackageExporter() {}

	/** A plugin required by the exported simulation. */
	public record Dependency(String id, String version, Path file, boolean embeddable, boolean standard,
			String reason) {
		/** Whether this plugin is included in the playable model by default. */
		public boolean automatic() {
			// In dependency(), standard plugins always get embeddable false, so in practice this
			// is true exactly for non-standard plugins whose JAR passed validation.
			return !standard && embeddable;
		}
	}

	/** Returns every plugin needed by the given models. */
	public static List<Dependency> dependencies(final ExportModels models, final IProgressMonitor monitor)
			throws IOException {
		// The models' plugin ids are the roots of the closure.
		return dependencies(models.plugins(), monitor);
	}

	/** Returns every plugin in the transitive closure of the selected roots. */
	public static List<Dependency> dependencies(final Set<String> rootIds, final IProgressMonitor monitor)
			throws IOException {
		final List<Dependency> result = new ArrayList<>();
		final var standard = StandardDistribution.bundles();
		final List<Bundle> roots = new ArrayList<>();
		// Sorting the ids makes the closure's discovery order the same whatever the set's
		// iteration order. A missing bundle aborts the whole listing.
		for (final var id : rootIds.stream().sorted().toList()) {
			final var root = Platform.getBundle(id);
			if (root == null) {
				throw new IOException("Required plugin is not installed: " + id);
			}
			roots.add(root);
		}
		for (final var bundle : closure(roots, standard, monitor)) {
			result.add(dependency(bundle, standard));
		}
		// Boolean keys order false before true, so the reversal puts automatic plugins first, each
		// group ordered by id; e.g. automatic "b" precedes non-automatic "a".
		return result.stream().sorted(Comparator.comparing(Dependency::automatic).reversed()
				.thenComparing(Dependency::id)).toList();
	}

	private static Dependency dependency(final Bundle bundle, final Set<String> standard) {
		// The path is null when the bundle has no file location.
		final Path path = FileLocator.getBundleFileLocation(bundle).map(File::toPath).orElse(null);
		// Standard plugins are classified before any file check, so their JAR is never validated.
		if (standard.contains(bundle.getSymbolicName())) {
			return new Dependency(bundle.getSymbolicName(), bundle.getVersion().toString(), path, false, true,
					"Included in standard GAMA; supplied by the recipient at this version or newer");
		}
		String reason = "";
		// A bundle installed from a directory fails isRegularFile and is therefore not embeddable.
		if (path == null || !Files.isRegularFile(path)) {
			reason = "This plugin is not an installed JAR; build and install its plugin JAR before packaging";
		} else {
			try {
				// The requirement carries the bundle's own name and version. If validatePlugin
				// throws, the exception message becomes the reason.
				SimulationPackageLauncher.validatePlugin(path,
						new SimulationPackageManifest.BundleRequirement(bundle.getSymbolicName(),
								bundle.getVersion().toString(), "plugins/dependency.jar"));
			} catch (final IOException exception) {
				reason = exception.getMessage();
			}
		}
		// Embeddable exactly when no reason was recorded.
		return new Dependency(bundle.getSymbolicName(), bundle.getVersion().toString(), path, reason.isEmpty(),
				false, reason.isEmpty() ? "Required non-standard plugin; automatically included in the playable model"
						: reason);
	}

	/** Creates a playable model from the selected experiments, data and plugins. */
	public static void export(final ExportModels models, final List<ExportModels.Experiment> experiments,
			final LauncherConfiguration configuration, final String name, final String version,
			final List<Path> selectedPlugins, final Path destination, final IProgressMonitor monitor)
			throws IOException, CoreException {
		monitor.beginTask("Exporting model", IProgressMonitor.UNKNOWN);
		// Stays null until staging is created, so the finally block deletes only what exists.
		Path staging = null;
		try {
			checkCanceled(monitor);
			// The leading slash is dropped, e.g. "/proj/models/a.gaml" becomes
			// "proj/models/a.gaml".
			final List<SimulationPackageManifest.Experiment> manifestExperiments = experiments.stream()
					.map(exp -> new SimulationPackageManifest.Experiment(exp.modelPath().replaceFirst("^/", ""),
							exp.name()))
					.toList();
			// An empty selection, or any experiment not discovered in the given models, is
			// rejected.
			if (manifestExperiments.isEmpty() || !models.experiments().containsAll(experiments)) {
				throw new IOException("Choose experiments discovered in the selected models");
			}
			final List<PackageProjectStager.Source> sources = new ArrayList<>();
			final Map<String, Set<Path>> dataFiles = new LinkedHashMap<>();
			final Path target = destination.toAbsolutePath().normalize();
			// The extension is compared in lower case, so "Run.GAMX" is accepted.
			if (target.getParent() == null
					|| !target.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(SimulationPackage.EXTENSION)) {
				throw new IOException("Choose a playable model destination file with the .gamx extension");
			}
			// Real-path form lets the startsWith checks below compare against real project and
			// install paths, even when the destination does not exist yet.
			final Path outputPath = canonicalDestination(target);
			// Prevent recursive packaging and protected resources from being overwritten.
			final URL installUrl = Platform.getInstallLocation().getURL();
			// Only a file: install location can be checked against the destination.
			if (installUrl.getProtocol().equals("file")
					&& outputPath.startsWith(InstallationLocation.toPath(installUrl).toRealPath())) {
				throw new IOException("The playable model destination must be outside the GAMA installation");
			}
			// isSameFile is reached only when the target already exists.
			if (!configuration.image().isBlank() && Files.exists(target)
					&& Files.isSameFile(target, Path.of(configuration.image()))) {
				throw new IOException("The playable model destination cannot replace its presentation image");
			}
			for (final var project : models.projects()) {
				checkCanceled(monitor);
				if (project.getLocation() == null) {
					throw new IOException("The project has no local location: " + project.getName());
				}
				if (outputPath.startsWith(project.getLocation().toFile().toPath().toRealPath())) {
					throw new IOException("The playable model destination must be outside the exported projects");
				}
				// A fresh set per project: cycle detection is scoped to one project's tree.
				collect(project, sources, new HashSet<>(), outputPath, monitor);
				final Set<Path> data = new LinkedHashSet<>();
				for (final var path : models.dataFiles().getOrDefault(project, Set.of())) {
					if (path == null || path.isBlank()) {
						throw new IOException("A playable model has an empty data dependency");
					}
					// A path inside the project root is remapped to its resource's location, which
					// may lie elsewhere for linked resources; e.g. root /ws/p and path
					// /ws/p/data/x.csv look up member "data/x.csv".
					Path external = Path.of(path).toAbsolutePath().normalize();
					final var root = project.getLocation().toFile().toPath().toAbsolutePath().normalize();
					if (external.startsWith(root)) {
						final var resource = project.findMember(root.relativize(external).toString());
						if (resource != null && resource.getLocation() != null) {
							external = resource.getLocation().toFile().toPath().toAbsolutePath().normalize();
						}
					}
					// && binds tighter than ||: this rejects a data directory containing the
					// destination, or a destination that is the same existing file as a data file.
					if (Files.isDirectory(external) && outputPath.startsWith(external.toRealPath())
							|| Files.exists(target) && Files.exists(external)
									&& Files.isSameFile(target, external)) {
						throw new IOException("The playable model destination must not replace or be inside model data");
					}
					data.add(external);
				}
				dataFiles.put(project.getName(), data);
			}
			// An existing target must not be any collected project file.
			for (final var source : sources) {
				if (Files.exists(target) && Files.isSameFile(target, source.file())) {
					throw new IOException("The playable model destination would overwrite a project resource: "
							+ source.file());
				}
			}

			monitor.subTask("Resolving plugin dependencies");
			final var standard = StandardDistribution.bundles();
			final Map<String, Path> embedded = new LinkedHashMap<>();
			final List<Bundle> roots = new ArrayList<>();
			// Sorted for the same deterministic order as in dependencies().
			for (final var rootId : models.plugins().stream().sorted().toList()) {
				final Bundle plugin = Platform.getBundle(rootId);
				if (plugin == null) {
					throw new IOException("Required plugin is not installed: " + rootId);
				}
				roots.add(plugin);
			}
			for (final var selectedJar : selectedPlugins) {
				checkCanceled(monitor);
				// toRealPath resolves links and fails if the JAR is missing.
				final Path jar = selectedJar.toRealPath();
				final String id;
				final String pluginVersion;
				try (var plugin = new JarFile(jar.toFile())) {
					final Manifest manifest = plugin.getManifest();
					if (manifest == null) { throw new IOException("Missing plugin manifest: " + jar); }
					final var bsn = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
					if (bsn == null) { throw new IOException("Missing plugin symbolic name: " + jar); }
					// Directives after ';' are dropped, e.g. "org.x.y;singleton:=true" gives
					// "org.x.y".
					id = bsn.split(";", 2)[0].trim();
					pluginVersion = manifest.getMainAttributes().getValue("Bundle-Version");
				}
				final Bundle plugin = Platform.getBundle(id);
				// A selected JAR must be the installed bundle's own file at the same version
				// string; a missing Bundle-Version never equals it and is rejected.
				if (plugin == null || !plugin.getVersion().toString().equals(pluginVersion)
						|| !Files.isSameFile(jar, FileLocator.getBundleFileLocation(plugin)
								.orElseThrow(() -> new IOException("Plugin has no installed file: " + id)).toPath())) {
					throw new IOException(
							"Select the installed JAR for plugin " + id + "; arbitrary JARs are not exported");
				}
				// A non-null previous value means the same id was selected twice.
				if (embedded.putIfAbsent(id, jar) != null)
					throw new IOException("Plugin selected twice: " + id);
				// Selected plugins become roots so their own dependencies are pulled in.
				roots.add(plugin);
			}
			final List<SimulationPackageManifest.BundleRequirement> bundles = new ArrayList<>();
			for (final var plugin : closure(roots, standard, monitor)) {
				checkCanceled(monitor);
				// A standard plugin may not be explicitly selected for embedding.
				if (standard.contains(plugin.getSymbolicName()) && embedded.containsKey(plugin.getSymbolicName())) {
					throw new IOException(
							"Standard GAMA plugins must be supplied by the host: " + plugin.getSymbolicName());
				}
				final var dependency = dependency(plugin, standard);
				if (!dependency.standard() && !dependency.embeddable())
					throw new IOException("Cannot include required non-standard plugin " + dependency.id()
							+ " in the playable model: " + dependency.reason());
				if (dependency.automatic()) {
					// putIfAbsent keeps the JAR path of an explicitly selected plugin.
					embedded.putIfAbsent(dependency.id(), dependency.file().toRealPath());
				}
				// Embedded bundles get "plugins/<id>_<version>.jar", e.g.
				// "plugins/org.x_1.2.0.jar". An empty artifact means the host supplies the bundle.
				final var artifact = embedded.containsKey(plugin.getSymbolicName())
						? "plugins/" + plugin.getSymbolicName() + "_" + plugin.getVersion() + ".jar" : "";
				final var requirement = new SimulationPackageManifest.BundleRequirement(plugin.getSymbolicName(),
						plugin.getVersion().toString(), artifact);
				if (!artifact.isEmpty()) {
					// Each embedded JAR is validated against the exact requirement written to the
					// manifest.
					SimulationPackageLauncher.validatePlugin(embedded.get(plugin.getSymbolicName()), requirement);
				}
				bundles.add(requirement);
			}
			final var manifest = new SimulationPackageManifest(name, version, "0.0.0-SNAPSHOT", manifestExperiments,
					bundles);
			// A blank startup experiment is allowed; otherwise it must equal one chosen
			// experiment's selection.
			if (!configuration.startupExperiment().isBlank() && manifestExperiments.stream()
					.noneMatch(exp -> exp.selection().equals(configuration.startupExperiment()))) {
				throw new IOException("The default experiment is not selected for export");
			}
			// Staging begins only after all validation, so a rejected export leaves no temporary
			// files.
			staging = Files.createTempDirectory("gama-package-export-");
			monitor.subTask("Copying projects and model data");
			PackageProjectStager.stage(staging, sources, dataFiles, monitor::isCanceled);
			Files.createDirectories(staging.resolve("configuration"));
			Files.writeString(staging.resolve("configuration/gama-launcher.properties"), configuration.serialize());
			if (!configuration.image().isBlank()) {
				PackageProjectStager.copy(Path.of(configuration.image()),
						staging.resolve("configuration/gama-launcher-image"), monitor::isCanceled);
			}
			// Only bundles with an artifact are copied, from the path recorded in embedded.
			for (final var bundle : bundles) {
				checkCanceled(monitor);
				if (!bundle.artifact().isEmpty()) {
					Files.createDirectories(staging.resolve("plugins"));
					PackageProjectStager.copy(embedded.get(bundle.symbolicName()), staging.resolve(bundle.artifact()),
							monitor::isCanceled);
				}
			}
			monitor.subTask("Writing playable model");
			SimulationPackage.write(staging, target, manifest, monitor::isCanceled);
		} catch (final InterruptedIOException exception) {
			throw new OperationCanceledException(exception.getMessage());
		} finally {
			try {
				if (staging != null) {
					try (var paths = Files.walk(staging)) {
						// Reverse path order puts "a/b" before "a", so children are deleted before
						// their directories.
						for (final var path : paths.sorted(Comparator.reverseOrder()).toList()) {
							Files.delete(path);
						}
					}
				}
			} finally {
				// The nested finally calls done() even when deletion fails.
				monitor.done();
			}
		}
	}

	/**
	 * Returns the required transitive closure, preserving discovery order.
	 */
	private static List<Bundle> closure(final List<Bundle> roots, final Set<String> standard,
			final IProgressMonitor monitor) throws IOException {
		// pending grows while it is scanned, giving a breadth-first walk with an index instead of
		// an iterator.
		final List<Bundle> pending = new ArrayList<>(roots);
		final List<Bundle> result = new ArrayList<>();
		final Set<Bundle> visited = new HashSet<>();
		final Set<String> identities = new HashSet<>();
		for (var index = 0; index < pending.size(); index++) {
			checkCanceled(monitor);
			final Bundle current = pending.get(index);
			// Bundle id 0 is the OSGi system bundle, which is never part of the result; already
			// visited bundles are skipped.
			if (current.getBundleId() == 0 || !visited.add(current)) {
				continue;
			}
			// A second bundle with an already seen symbolic name means two versions are required.
			if (!identities.add(current.getSymbolicName())) {
				throw new IOException("Export requires multiple versions of " + current.getSymbolicName()
						+ "; this playable model format currently declares one version per bundle");
			}
			result.add(current);
			// Standard GAMA plugins are supplied by the host, so their own
			// dependencies are not followed.
			if (standard.contains(current.getSymbolicName())) {
				continue;
			}
			// An unresolved bundle has no wiring, so its dependencies cannot be followed.
			final var wiring = current.adapt(BundleWiring.class);
			if (wiring == null) {
				throw new IOException("Plugin is not resolved: " + current.getSymbolicName());
			}
			// A null namespace returns required wires of every namespace. Providers may repeat;
			// the visited check absorbs duplicates.
			for (final var wire : wiring.getRequiredWires(null)) {
				pending.add(wire.getProviderWiring().getBundle());
			}
		}
		return result;
	}

	private static void collect(final IContainer container, final List<PackageProjectStager.Source> sources,
			final Set<Path> realDirectories, final Path outputPath, final IProgressMonitor monitor)
			throws IOException, CoreException {
		checkCanceled(monitor);
		// Non-local containers have no location and skip the directory checks.
		final Path directory = container.getLocation() == null ? null : container.getLocation().toFile().toPath();
		if (directory != null) {
			final Path real = directory.toRealPath();
			// realDirectories holds the real paths of the containers on the current recursion
			// path; meeting one again means a linked cycle.
			if (!realDirectories.add(real) || Files.isSymbolicLink(directory)) {
				throw new IOException("Project resources contain a linked directory cycle or symbolic link: "
						+ container.getFullPath());
			}
			// The destination may not lie inside any collected folder.
			if (outputPath.startsWith(real)) {
				throw new IOException("The playable model destination must be outside project resource folders: "
						+ container.getFullPath());
			}
		}
		try {
			for (final IResource resource : container.members()) {
				checkCanceled(monitor);
				// ".metadata" is skipped at every depth.
				if (resource.getName().equals(".metadata")) {
					continue;
				}
				if (resource instanceof IContainer child) {
					collect(child, sources, realDirectories, outputPath, monitor);
				} else if (resource instanceof IFile file) {
					if (file.getLocation() == null) {
						throw new IOException("Cannot export non-local resource: " + file.getFullPath());
					}
					final var name = file.getName().toLowerCase(Locale.ROOT);
					// Model and experiment files keep the resource's declared charset; all other
					// files use UTF-8.
					final var charset = (name.endsWith(".gaml") || name.endsWith(".experiment"))
							? Charset.forName(file.getCharset()) : StandardCharsets.UTF_8;
					// The package path is the workspace path without its leading slash, e.g.
					// "/proj/a.gaml" gives "proj/a.gaml".
					sources.add(new PackageProjectStager.Source(file.getLocation().toFile().toPath(),
							file.getFullPath().toPortableString().substring(1), charset));
				}
			}
		} finally {
			// Removing on exit tracks only ancestors, so sibling folders linking to the same real
			// directory are still accepted.
			if (directory != null) {
				realDirectories.remove(directory.toRealPath());
			}
		}
	}

	/**
	 * Walks up to the nearest existing ancestor, resolves it to its real path and reattaches the
	 * rest; e.g. /home/u/link/out/run.gamx with out missing and link pointing to /data/u gives
	 * /data/u/out/run.gamx.
	 */
	private static Path canonicalDestination(final Path destination) throws IOException {
		var parent = destination.getParent();
		while (!Files.exists(parent)) {
			parent = parent.getParent();
		}
		return parent.toRealPath().resolve(parent.relativize(destination));
	}

	/** Throws if the operation was cancelled. */
	private static void checkCanceled(final IProgressMonitor monitor) {
		// Called between steps so a cancel request stops work early.
		if (monitor.isCanceled()) { throw new OperationCanceledException(); }
	}
}
