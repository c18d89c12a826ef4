/*
 * Builds a private Equinox runtime for an extracted playable model package and the launcher
 * command that starts it. prepare reads the host's simple configurator bundle list, checks each
 * bundle the package manifest requires against it, and adds validated plugin JARs shipped in the
 * package. It then writes a bundles.info and config.ini under a runtime-configuration directory
 * inside the extracted content. Any failure in that stage deletes the whole content tree before
 * rethrowing. The returned Prepared record holds the command, and its start method launches it
 * while holding a session lease.
 */
package gama.export;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

/** Creates the content-local Equinox configuration required to run a playable model. */
public final class SimulationPackageLauncher {
	/**
	 * Name of the system property that the command sets to the content directory.
	 */
	public static final String CONTENT_PROPERTY = "gama.package.content";
	/**
	 * Name of the system property that the command sets to the ignore-version flag.
	 */
	public static final String IGNORE_VERSION_REQUIREMENTS_PROPERTY =
			"gama.package.ignoreVersionRequirements";

	/** Application run by the prepared player. */
	public static final String APPLICATION = "gama.export.PackageApplication";

	/**
	 * Bundle list path relative to a configuration directory, used both to read the host's list
	 * and to write the private one.
	 */
	private static final String INVENTORY = "org.eclipse.equinox.simpleconfigurator/bundles.info";

	private SimulationPackageLauncher() {}

	/** Prepared private content and the Equinox command needed to load it. */
	public record Prepared(Path content, Path configuration, Path workspace, List<String> command) {
		public Prepared {
			// Copying makes the stored command unmodifiable and unaffected by later changes to the
			// caller's list.
			command = List.copyOf(command);
		}

		/**
		 * Starts the prepared content while holding its session lease, and records the started process.
		 */
		public Process start() throws IOException {
			// The lease is closed when this block exits, after the process handle has been
			// recorded or after a failure.
			try (var ownership = SimulationPackageSessions.acquire(content)) {
				var arguments = new ArrayList<>(command);
				// The command ends inside -vmargs, so this argument reaches the VM as a system
				// property.
				arguments.add("-Dgama.launcher.suppressErrors=true");
				// Runs in the content directory and merges stderr into stdout, which goes to
				// player.log there.
				var process = new ProcessBuilder(arguments).directory(content.toFile())
						.redirectErrorStream(true).redirectOutput(content.resolve("player.log").toFile())
						.start();
				try {
					SimulationPackageSessions.recordProcess(content, process.toHandle());
				} catch (final IOException exception) {
					// A started process whose handle could not be recorded is destroyed before the
					// failure is reported.
					process.destroy();
					throw exception;
				}
				return process;
			} catch (final IOException exception) {
				// Every failure, including lease acquisition, is wrapped; unlike prepare, this
				// path keeps the content directory.
				throw new IOException("Unable to start the player. The prepared session is retained at "
						+ content, exception);
			}
		}
	}

	/**
	 * Same as the full overload, with bundle version requirements enforced.
	 */
	public static Prepared prepare(final Path packageFile, final Path workingDirectory,
			final Path hostInstall, final Path launcher, final String runtime) throws IOException {
		return prepare(packageFile, workingDirectory, hostInstall, launcher, runtime, false);
	}

	public static Prepared prepare(final Path packageFile, final Path workingDirectory,
			final Path hostInstall, final Path launcher, final String runtime,
			final boolean ignoreVersionRequirements) throws IOException {
		// toRealPath resolves links and fails if the path does not exist.
		final var install = hostInstall.toRealPath();
		final var launcherExecutable = launcher.toRealPath();
		if (!Files.isExecutable(launcherExecutable))
			throw new IOException("The GAMA launcher is not executable: " + launcherExecutable);
		final var inventory = inventory(install);
		// The results are discarded; these calls only fail when the host lacks either export
		// bundle.
		bundle(inventory, "gama.export");
		bundle(inventory, "gama.ui.export");
		final var extracted = SimulationPackage.extract(packageFile, workingDirectory, runtime,
				SimulationPackage.DEFAULT_LIMITS, ignoreVersionRequirements);
		final var content = extracted.content();
		try {
			// The result is not kept; only whether this call throws matters here.
			SimulationLaunchContext.fromPackage(extracted);
			// A bundle the host already has must not be shipped and, unless ignored, needs an
			// acceptable installed version; otherwise the package must ship it. For example, a
			// requirement of 2.0.0 with no artifact is met by a host bundle at 2.1.0.
			for (final var required : extracted.manifest().bundles()) {
				final var present = inventory.values().stream()
						.filter(candidate -> candidate.id().equals(required.symbolicName())).toList();
				if (!present.isEmpty()) {
					if (!required.artifact().isEmpty())
						throw new IOException(
								"A playable model cannot replace an installed bundle: "
										+ required.symbolicName());
					if (!ignoreVersionRequirements && present.stream()
							.noneMatch(candidate -> required.accepts(candidate.version())))
						throw new SimulationPackageManifest.CompatibilityException("Bundle "
								+ required.symbolicName() + " requires " + required.version()
								+ " or newer; the host supplies "
								+ present.stream().map(Bundle::version).toList());
					continue;
				}
				if (required.artifact().isEmpty())
					throw new IOException("Missing host bundle: " + required.symbolicName());
				final var plugin = content.resolve(required.artifact());
				validatePlugin(plugin, required);
				// Uses the same id:version key as the host list, so the shipped plugin is appended
				// after the host bundles with start level 4 and no autostart.
				inventory.put(required.symbolicName() + ":" + required.version(),
						new Bundle(required.symbolicName(), required.version(), plugin, "4", false));
			}

			// createDirectory fails if the directory exists, so a content directory can be
			// prepared only once.
			final var configuration = Files.createDirectory(content.resolve("runtime-configuration"));
			final var simpleConfigurator = configuration.resolve(INVENTORY);
			Files.createDirectories(simpleConfigurator.getParent());
			// A version header, then one line per bundle in map order.
			Files.writeString(simpleConfigurator, "#version=1\n"
					+ String.join("\n", inventory.values().stream().map(Bundle::line).toList()) + "\n");
			final var properties = new Properties();
			try (var input = Files.newBufferedReader(install.resolve("configuration/config.ini"))) {
				properties.load(input);
			}
			// Host configuration, instance and profile settings are dropped so the player uses
			// only its private areas.
			properties.remove("osgi.sharedConfiguration.area");
			properties.remove("osgi.configuration.area");
			properties.remove("osgi.instance.area");
			// User and p2 data areas live under the private configuration directory.
			properties.setProperty("osgi.user.area", configuration.resolve("user").toUri().toASCIIString());
			properties.remove("osgi.framework.extensions");
			properties.remove("eclipse.p2.profile");
			properties.setProperty("eclipse.p2.data.area", configuration.resolve("p2").toUri().toASCIIString());
			properties.setProperty("eclipse.application", APPLICATION);
			properties.setProperty("osgi.install.area", install.toUri().toASCIIString());
			// Declare Simple Configurator as a mandatory bundle and prevent framework fallback scanning.
			properties.setProperty("org.eclipse.equinox.simpleconfigurator.configUrl",
					simpleConfigurator.toUri().toASCIIString());
			// Only bundles in the written list are installed.
			properties.setProperty("org.eclipse.equinox.simpleconfigurator.exclusiveInstallation", "true");
			// The framework JAR is taken from the inventory; prepare fails if org.eclipse.osgi is
			// absent.
			properties.setProperty("osgi.framework", location(bundle(inventory, "org.eclipse.osgi").file()));
			final var equinoxCommon = bundle(inventory, "org.eclipse.equinox.common");
			final var configurator = bundle(inventory, "org.eclipse.equinox.simpleconfigurator");
			// Only these two bundles start at level 1; simple configurator then installs
			// everything in the written list.
			properties.setProperty("osgi.bundles", "reference:" + location(equinoxCommon.file()) + "@1:start,"
					+ "reference:" + location(configurator.file()) + "@1:start");
			// The compatibility fragment, if present, is re-added as the only framework extension
			// after the host value was removed.
			final var compatibility = inventory.values().stream()
					.filter(bundle -> bundle.id().equals("org.eclipse.osgi.compatibility.state"))
					.findFirst().orElse(null);
			if (compatibility != null)
				properties.setProperty("osgi.framework.extensions",
						"reference:" + location(compatibility.file()));
			try (var output = Files.newBufferedWriter(configuration.resolve("config.ini"))) {
				properties.store(output, "Private GAMA playable model configuration");
			}

			// Launcher arguments come first, then everything after -vmargs is passed as system
			// properties to the VM.
			final var command = new ArrayList<>(List.of(launcherExecutable.toString(),
					"--launcher.appendVmargs", "--launcher.suppressErrors", "-consoleLog",
					"-install",
					install.toString(), "-configuration", configuration.toString(), "-data",
					extracted.workspace().toString(), "-application", APPLICATION,
					"-clearPersistedState", "-vmargs", "-Dgama.package.content=" + content,
					"-Dexported_runner=true", "-Dgama.package.runtime=" + runtime,
					"-Dgama.package.ignoreVersionRequirements=" + ignoreVersionRequirements,
					"-Duse_global_preference_store=false", "-Dpref_startup_model=true",
					"-Dpref_enable_server=false", "-Dpref_errors_in_editor=false",
					"-Dorg.eclipse.equinox.p2.reconciler.dropins.directory="
							+ configuration.resolve("disabled-dropins")));

			// The session is registered only after every configuration file has been written.
			SimulationPackageSessions.register(content, packageFile, extracted.manifest());
			return new Prepared(content, configuration, extracted.workspace(), command);
		} catch (final IOException | RuntimeException exception) {
			// Reverse path order deletes children before their parents; a cleanup failure is
			// attached to the original exception.
			try (var paths = Files.walk(content)) {
				for (final var path : paths.sorted(Comparator.reverseOrder()).toList())
					Files.delete(path);
			} catch (final IOException cleanupFailure) {
				exception.addSuppressed(cleanupFailure);
			}
			throw exception;
		}
	}

	/**
	 * Returns the first bundle with the given id, whatever its version, or fails.
	 */
	private static Bundle bundle(final Map<String, Bundle> inventory, final String id) throws IOException {
		return inventory.values().stream().filter(bundle -> bundle.id().equals(id)).findFirst()
				.orElseThrow(() -> new IOException("The host is missing " + id));
	}

	/**
	 * For example, a path segment "a,b" becomes "a%2Cb" in the URI.
	 */
	private static String location(final Path path) {
		// Commas separate the fields of bundle inventory lines and bundle lists, so they are escaped.
		return path.toUri().toASCIIString().replace(",", "%2C");
	}

	/**
	 * Reads the installed bundle inventory of the host, resolving each bundle location to a real path.
	 */
	private static Map<String, Bundle> inventory(final Path install) throws IOException {
		// Insertion order keeps the host's line order for the written list.
		final var result = new LinkedHashMap<String, Bundle>();
		for (final var line : Files.readAllLines(install.resolve("configuration").resolve(INVENTORY))) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			// The -1 limit keeps trailing empty fields, so a line such as
			// "id,1.0.0,plugins/x.jar,4,false" must have exactly five.
			final var field = line.split(",", -1);
			if (field.length != 5)
				throw new IOException("Invalid installed bundle inventory line: " + line);
			final Path file;
			try {
				final var candidate = URI.create(field[2]);
				// A location with a scheme is used as a URI; otherwise it is resolved against the
				// install directory. The start level is parsed only to reject non-integers and is
				// stored as text.
				file = (candidate.isAbsolute() ? Path.of(candidate) : install.resolve(field[2])).toRealPath();
				Integer.parseInt(field[3]);
			} catch (final IllegalArgumentException exception) {
				throw new IOException("Invalid installed bundle location or start level: " + line, exception);
			}
			if (!field[4].equals("true") && !field[4].equals("false"))
				throw new IOException("Invalid installed bundle start flag: " + line);
			// The dropins reconciler is never marked to start, whatever its start flag.
			final var start = Boolean.parseBoolean(field[4])
					&& !field[0].equals("org.eclipse.equinox.p2.reconciler.dropins");
			// The same id and version appearing twice is rejected.
			if (result.put(field[0] + ":" + field[1], new Bundle(field[0], field[1], file,
					field[3], start)) != null)
				throw new IOException("Duplicate installed bundle identity: " + field[0] + " " + field[1]);
		}
		return result;
	}

	/** Rejects platform bundles, mismatched identities, fragments, native code and nested JARs. */
	static void validatePlugin(final Path plugin, final SimulationPackageManifest.BundleRequirement required)
			throws IOException {
		// Names reserved for the platform and GAMA itself cannot be shipped by a package.
		if (required.symbolicName().startsWith("org.eclipse.")
				|| required.symbolicName().startsWith("org.osgi.")
				|| required.symbolicName().startsWith("gaml.") || required.symbolicName().equals("gama.api")
				|| required.symbolicName().equals("gama.core")
				|| required.symbolicName().equals("gama.dependencies")
				|| required.symbolicName().equals("gama.workspace")
				|| required.symbolicName().equals("gama.dev")
				|| required.symbolicName().equals("gama.export")
				|| required.symbolicName().equals("gama.ui.application")
				|| required.symbolicName().equals("gama.ui.export"))
			throw new IOException(
					"Playable models cannot supply platform bundles: " + required.symbolicName());
		try (var jar = new JarFile(plugin.toFile())) {
			final var attributes = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes();
			if (attributes == null)
				throw new IOException("Missing plugin manifest: " + plugin.getFileName());
			final var symbolicName = attributes.getValue("Bundle-SymbolicName");
			// Only the part before the first ';' is compared, since directives such as singleton
			// follow it; the version must match exactly as text.
			if (symbolicName == null || !required.symbolicName().equals(symbolicName.split(";", 2)[0].trim())
					|| !required.version().equals(attributes.getValue("Bundle-Version")))
				throw new IOException("Plugin identity does not match playable model metadata: "
						+ plugin.getFileName());
			// Plugins declaring Eclipse extensions must be singleton bundles.
			if (jar.getJarEntry("plugin.xml") != null
					&& !symbolicName.matches(".*;\\s*singleton\\s*:=\\s*\"?true\"?(?:\\s*;.*|\\s*)"))
				throw new IOException(
						"Plugins contributing Eclipse extensions must be singleton bundles: "
								+ required.symbolicName());
			// Fragments and native-code headers are rejected.
			if (attributes.getValue("Fragment-Host") != null
					|| attributes.getValue("Bundle-NativeCode") != null)
				throw new IOException(
						"Playable model fragments and native plugins are not supported yet: "
								+ required.symbolicName());
			// Entry names are compared in lower case, so "lib/Foo.JAR" is rejected too.
			final var entries = jar.entries();
			while (entries.hasMoreElements()) {
				final var name = entries.nextElement().getName().toLowerCase(Locale.ROOT);
				if (name.endsWith(".dylib") || name.endsWith(".jnilib") || name.endsWith(".so")
						|| name.endsWith(".dll") || name.endsWith(".exe") || name.endsWith(".jar"))
					throw new IOException(
							"Native code and nested JARs are not supported in playable model plugins: "
									+ required.symbolicName());
			}
		}
	}

	/**
	 * One bundles.info line: symbolic name, version, file, start level and autostart flag.
	 */
	private record Bundle(String id, String version, Path file, String startLevel, boolean start) {
		String line() {
			// Fields follow bundles.info order, with commas in the location escaped.
			return String.join(",", id, version, location(file), startLevel, Boolean.toString(start));
		}
	}
}
