/*
 * Immutable description of a playable package: its identifier, versions, selectable experiments
 * and required bundles, validated in compact constructors. properties flattens it into indexed
 * keys and read parses that layout back, turning constructor IllegalArgumentExceptions into
 * IOExceptions. requireRuntime compares dotted numeric runtime versions, while
 * BundleRequirement.accepts uses OSGi version ordering for host bundles and exact equality for
 * shipped artifacts.
 */
package gama.export;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.Version;

/** Metadata for a private, playable GAMA simulation package. */
public record SimulationPackageManifest(
	String id,
	String version,
	String runtimeVersion,
	List<SimulationPackageManifest.Experiment> experiments,
	List<SimulationPackageManifest.BundleRequirement> bundles) {
	public static final String FILE = "manifest.properties";
	public static final int FORMAT_VERSION = 1;
	/**
	 * Upper bound for the experiment and bundle lists and for the counts read from properties.
	 */
	private static final int MAX_ITEMS = 10_000;

	/** An experiment selected by its name and the path of its .gaml or .experiment model. */
	public record Experiment(String model, String name) {
		public Experiment {
			// '@' and '#' are rejected because selection joins name and model with '@'.
			if (model == null || !model.contains("/") || model.contains("@") || model.contains("#")
					|| !(model.endsWith(".gaml") || model.endsWith(".experiment")))
				throw new IllegalArgumentException("Invalid experiment model: " + model);
			// The model path is checked as if it sits under the workspace directory.
			SimulationPackage.validatePath("workspace/" + model);
			if (name == null || name.isBlank() || name.contains("#") || name.contains("@"))
				throw new IllegalArgumentException("Invalid experiment name: " + name);
		}

		public String selection() {
			// For example, name "main" and model "models/a.gaml" give "main@models/a.gaml".
			return name + "@" + model;
		}
	}

	/** A host bundle required by the model, with an optional supplementary artifact. */
	public record BundleRequirement(String symbolicName, String version, String artifact) {
		public BundleRequirement {
			// One or more dot-separated segments of letters, digits, '_' or '-'.
			if (symbolicName == null || !symbolicName.matches("[A-Za-z0-9_-]+(?:\\.[A-Za-z0-9_-]+)*"))
				throw new IllegalArgumentException("Invalid bundle symbolic name: " + symbolicName);
			// Three numeric parts and an optional qualifier, such as 1.2.3 or 1.2.3.qualifier.
			if (version == null || !version.matches("\\d+\\.\\d+\\.\\d+(?:\\.[A-Za-z0-9_-]+)?"))
				throw new IllegalArgumentException(
						"An exact OSGi bundle version is required: " + version);
			if (artifact == null)
				throw new IllegalArgumentException("Missing bundle artifact");
			if (artifact.isEmpty()) {
				// Host bundle requirements drop a literal ".qualifier", so 1.2.3.qualifier becomes
				// the minimum 1.2.3; shipped artifacts keep the exact version.
				if (version.endsWith(".qualifier"))
					version = version.substring(0, version.length() - ".qualifier".length());
			} else {
				SimulationPackage.validatePath(artifact);
				// A shipped artifact must be a JAR under plugins/.
				if (!artifact.startsWith("plugins/") || !artifact.endsWith(".jar"))
					throw new IllegalArgumentException("Invalid bundle artifact: " + artifact);
			}
		}

		public boolean accepts(final String installedVersion) {
			if (artifact.isEmpty())
				return new Version(installedVersion).compareTo(new Version(version)) >= 0;
			return version.equals(installedVersion);
		}
	}

	/** Signals that the host does not meet the version requirements of a playable model. */
	public static final class CompatibilityException extends IOException {
		private static final long serialVersionUID = 1L;

		public CompatibilityException(final String message) {
			super(message);
		}
	}

	/**
	 * Validates the components and keeps immutable copies of the experiment and bundle lists.
	 */
	public SimulationPackageManifest {
		if (id == null || !id.matches("[A-Za-z0-9_-]+(?:\\.[A-Za-z0-9_-]+)*"))
			throw new IllegalArgumentException("Invalid playable model identifier: " + id);
		if (version == null || version.isBlank() || runtimeVersion == null || runtimeVersion.isBlank())
			throw new IllegalArgumentException("Playable model and runtime versions are required");
		// Copies are stored, so the record's lists cannot change afterwards.
		experiments = List.copyOf(experiments);
		bundles = List.copyOf(bundles);
		if (experiments.isEmpty() || experiments.size() > MAX_ITEMS || bundles.size() > MAX_ITEMS)
			throw new IllegalArgumentException("Invalid number of experiments or bundles");
		// Experiments are unique by their name@model selection.
		var selections = new HashSet<String>();
		for (final var experiment : experiments)
			if (!selections.add(experiment.selection()))
				throw new IllegalArgumentException("Duplicate experiment: " + experiment.selection());
		var names = new HashSet<String>();
		var artifacts = new HashSet<String>();
		// Symbolic names must be unique, and non-empty artifacts must be unique; any number of
		// bundles may have an empty artifact.
		for (final var bundle : bundles)
			if (!names.add(bundle.symbolicName())
					|| !bundle.artifact().isEmpty() && !artifacts.add(bundle.artifact()))
				throw new IllegalArgumentException("Duplicate bundle: " + bundle.symbolicName());
	}

	public void requireRuntime(final String current) throws IOException {
		if (!atLeast(current, runtimeVersion))
			throw new CompatibilityException("This playable model requires GAMA " + runtimeVersion
					+ " or newer; the host is " + current);
	}

	private static boolean atLeast(final String current, final String required) {
		// Identical strings pass before any parsing, even when they are not numeric.
		if (required.equals(current))
			return true;
		if (current == null)
			return false;
		// A trailing -SNAPSHOT is ignored, so 2.0.0-SNAPSHOT compares as 2.0.0.
		final var available = current.replaceFirst("-SNAPSHOT$", "");
		final var needed = required.replaceFirst("-SNAPSHOT$", "");
		// Any other non-numeric form fails the check.
		if (!available.matches("\\d+(?:[.-]\\d+)*") || !needed.matches("\\d+(?:[.-]\\d+)*"))
			return false;
		final var left = available.split("[.-]");
		final var right = needed.split("[.-]");
		// Missing parts count as zero and BigInteger avoids overflow. For example, current 2025.1
		// against required 2025.01.0 compares 2025=2025, 1=1 and 0=0, so it passes.
		for (var index = 0; index < Math.max(left.length, right.length); index++) {
			final var comparison = new BigInteger(index < left.length ? left[index] : "0")
					.compareTo(new BigInteger(index < right.length ? right[index] : "0"));
			if (comparison != 0)
				return comparison > 0;
		}
		return true;
	}

	/**
	 * Keys are indexed from 0 with counts, the layout read expects.
	 */
	Properties properties() {
		var result = new Properties();
		result.setProperty("format.version", Integer.toString(FORMAT_VERSION));
		result.setProperty("package.id", id);
		result.setProperty("package.version", version);
		result.setProperty("runtime.version", runtimeVersion);
		result.setProperty("experiments.count", Integer.toString(experiments.size()));
		for (var index = 0; index < experiments.size(); index++) {
			var experiment = experiments.get(index);
			result.setProperty("experiment." + index + ".model", experiment.model());
			result.setProperty("experiment." + index + ".name", experiment.name());
		}
		result.setProperty("bundles.count", Integer.toString(bundles.size()));
		for (var index = 0; index < bundles.size(); index++) {
			var bundle = bundles.get(index);
			result.setProperty("bundle." + index + ".id", bundle.symbolicName());
			result.setProperty("bundle." + index + ".version", bundle.version());
			result.setProperty("bundle." + index + ".artifact", bundle.artifact());
		}
		return result;
	}

	static SimulationPackageManifest read(final Properties properties) throws IOException {
		try {
			// The format version text must equal "1".
			if (!Integer.toString(FORMAT_VERSION).equals(required(properties, "format.version")))
				throw new IOException("Unsupported GAMA playable model format: "
						+ properties.getProperty("format.version"));
			ArrayList<Experiment> experiments = new ArrayList<>();
			final var experimentCount = count(properties, "experiments.count");
			for (var index = 0; index < experimentCount; index++)
				experiments.add(new Experiment(required(properties, "experiment." + index + ".model"),
						required(properties, "experiment." + index + ".name")));
			ArrayList<BundleRequirement> bundles = new ArrayList<>();
			final var bundleCount = count(properties, "bundles.count");
			for (var index = 0; index < bundleCount; index++)
				bundles.add(new BundleRequirement(required(properties, "bundle." + index + ".id"),
						required(properties, "bundle." + index + ".version"),
						required(properties, "bundle." + index + ".artifact")));
			return new SimulationPackageManifest(required(properties, "package.id"),
					required(properties, "package.version"), required(properties, "runtime.version"),
					experiments, bundles);
		} catch (final IllegalArgumentException exception) {
			// Constructor validation failures, including NumberFormatException from count, surface
			// as IOException.
			throw new IOException("Invalid GAMA playable model manifest: " + exception.getMessage(), exception);
		}
	}

	static String required(final Properties properties, final String key) throws IOException {
		final var value = properties.getProperty(key);
		if (value == null)
			throw new IOException("Missing GAMA playable model field: " + key);
		return value;
	}

	private static int count(final Properties properties, final String key) throws IOException {
		// A non-numeric count throws NumberFormatException, which read wraps; negative or
		// oversized counts are rejected here.
		final var value = Integer.parseInt(required(properties, key));
		if (value < 0 || value > MAX_ITEMS)
			throw new IOException("Invalid GAMA playable model count: " + key);
		return value;
	}
}
