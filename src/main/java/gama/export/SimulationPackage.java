/*
 * Builds and unpacks playable model archives: write walks a workspace directory into a ZIP with a
 * properties manifest stored last, and index, inspect and extract check an existing archive before
 * any file reaches disk. Both directions pass every entry name through checkName and validatePath,
 * and check the finished file set against the manifest with validateContents, so an archive that
 * write accepts meets the same rules that index applies. Sizes are enforced twice on extraction:
 * index checks the sizes declared in the ZIP entries, then transfer counts the bytes actually
 * copied. Failed writes leave no partial archive, and failed extractions delete their temporary
 * directory.
 */
package gama.export;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Creates and safely extracts .gamx playable model archives. */
public final class SimulationPackage {

	/** Selected package size limits. */
	public record Limits(int files, long fileBytes, long totalBytes) {
		/**
		 * Rejects zero or negative values so that later subtractions such as totalBytes minus
		 * bytes used start from a positive budget.
		 */
		public Limits {
			if (files < 1 || fileBytes < 1 || totalBytes < 1) throw new IllegalArgumentException("Playable model limits must be positive");
		}
	}

	/** Safely extracted playable model. */
	public record Extracted(SimulationPackageManifest manifest, Path content) {
		/**
		 * Entry names are stored with a "workspace/" prefix, so this is where the model projects
		 * land after extraction.
		 */
		public Path workspace() {
			return content.resolve("workspace");
		}

		/** Opens an already extracted model with the same manifest validation used for archives. */
		public static Extracted open(final Path content) throws IOException {
			// Resolving the real path first makes the returned content root absolute and free of
			// links, matching the temporary directory that extract returns.
			final Path root = content.toRealPath();
			final Path manifest = root.resolve(SimulationPackageManifest.FILE);
			final var properties = new Properties();
			try (InputStream input = Files.newInputStream(manifest)) {
				// Reading one byte past the cap tells an oversized manifest apart from one of
				// exactly the maximum size without loading the whole file.
				final byte[] bytes = input.readNBytes(MAX_MANIFEST_BYTES + 1);
				if (bytes.length > MAX_MANIFEST_BYTES)
					throw new IOException("Playable model manifest is too large");
				properties.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
			} catch (final IllegalArgumentException e) {
				// Properties.load throws IllegalArgumentException on a malformed unicode escape,
				// so that case is reported as an I/O failure like other bad input.
				throw new IOException("Invalid extracted playable model manifest", e);
			}
			return new Extracted(SimulationPackageManifest.read(properties), root);
		}
	}

	/**
	 * Holds the parsed manifest and each content entry's declared size, keyed by entry name in
	 * archive order; the manifest itself is not in the map.
	 */
	private record Index(SimulationPackageManifest manifest, Map<String, Long> files) {}

	/** File/content suffix used by playable model archives. */
	public static final String EXTENSION = ".gamx";
	/** Conservative default limits for untrusted packages. */
	public static final Limits DEFAULT_LIMITS = new Limits(10_000, 2L * 1024 * 1024 * 1024, 8L * 1024 * 1024 * 1024);
	/**
	 * Shared cap for manifests that are written, indexed or reopened.
	 */
	private static final int MAX_MANIFEST_BYTES = 1024 * 1024;

	private SimulationPackage() {}

	/** Writes a package atomically next to the destination. */
	public static void write(final Path workspace, final Path output, final SimulationPackageManifest manifest) throws IOException {
		// A supplier that always returns false means the export can never be canceled.
		write(workspace, output, manifest, () -> false);
	}

	/** Writes a cancellable package atomically next to the destination. */
	public static void write(final Path workspace, final Path output, final SimulationPackageManifest manifest,
			final BooleanSupplier isCanceled) throws IOException {
		final Path source = workspace.toRealPath();
		final var destination = output.toAbsolutePath().normalize();
		// A bare root destination has no parent directory in which to create the temporary file.
		if (destination.getParent() == null) throw new IOException("A playable model destination directory is required");
		Files.createDirectories(destination.getParent());
		// The parent is resolved to its real path so that a destination reached through a link
		// into the workspace is still caught; otherwise the archive would be walked while it is
		// being written.
		if (destination.getParent().toRealPath().resolve(destination.getFileName()).startsWith(source))
			throw new IOException("The playable model destination cannot be inside its source");
		// The temporary file sits in the destination directory so the final atomic move stays on
		// one file system.
		final Path temp = Files.createTempFile(destination.getParent(), ".gama-package-", ".tmp");
		try {
			final Map<String, Long> files = new LinkedHashMap<>();
			final Map<String, String> portable = new LinkedHashMap<>();
			long total = 0;
			try (var zip = new ZipOutputStream(Files.newOutputStream(temp)); final var paths = Files.walk(source)) {
				for (final var iterator = paths.iterator(); iterator.hasNext();) {
					checkCanceled(isCanceled);
					final var file = iterator.next();
					// Links are refused outright rather than followed, so the archive only holds
					// bytes from inside the source tree.
					if (Files.isSymbolicLink(file)) throw new IOException("Playable model sources cannot contain links: " + file);
					// Directories get no entries of their own; their names are implied by the file
					// paths.
					if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) continue;
					if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Not a regular playable model file: " + file);
					final String name = source.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
					checkName(name, portable);
					// Writing always uses DEFAULT_LIMITS, so an archive that exports successfully
					// also fits the defaults that inspect and the three-argument extract apply.
					if (files.size() >= DEFAULT_LIMITS.files()) throw new IOException("Too many playable model files");
					zip.putNextEntry(new ZipEntry(name));
					try (final var input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
						// The limit is the smaller of the per-file cap and the remaining total
						// budget, so one call enforces both.
						total += transfer(input, zip, Math.min(DEFAULT_LIMITS.fileBytes(), DEFAULT_LIMITS.totalBytes() - total), isCanceled);
					}
					zip.closeEntry();
					// The file's own size is the running total minus the sizes already recorded;
					// after files of 100 and 50 bytes, total is 150 and the sum is 100, giving 50.
					files.put(name, total - files.values().stream().mapToLong(Long::longValue).sum());
				}
				// Validation runs before the manifest is written, so a manifest that names missing
				// files aborts the export.
				validateContents(manifest, files);
				final var properties = manifest.properties();
				final var writer = new StringWriter();
				properties.store(writer, "GAMA playable model");
				final byte[] bytes = writer.toString().getBytes(StandardCharsets.UTF_8);
				if (bytes.length > MAX_MANIFEST_BYTES) throw new IOException("Playable model manifest is too large");
				// The manifest is appended after all content entries and is not recorded in files.
				zip.putNextEntry(new ZipEntry(SimulationPackageManifest.FILE));
				zip.write(bytes);
				zip.closeEntry();
			}
			checkCanceled(isCanceled);
			// After a successful move the temporary path no longer exists, so the deletion in
			// finally does nothing; on any failure it removes the partial archive.
			Files.move(temp, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temp);
		}
	}

	/** Reads and validates a package manifest without extracting files. */
	public static SimulationPackageManifest inspect(final Path archive) throws IOException {
		try (var zip = new ZipFile(archive.toFile())) {
			// Only DEFAULT_LIMITS are checked here, and no entry bodies are read.
			return index(zip, DEFAULT_LIMITS).manifest();
		}
	}

	/** Extracts a verified package into a new directory under the destination. */
	public static Extracted extract(final Path archive, final Path destinationRoot, final String runtimeVersion, final Limits limits) throws IOException {
		return extract(archive, destinationRoot, runtimeVersion, limits, false);
	}

	static Extracted extract(final Path archive, final Path destinationRoot, final String runtimeVersion, final Limits limits,
			final boolean skipRuntimeValidation) throws IOException {
		try (var zip = new ZipFile(archive.toFile())) {
			final var index = index(zip, limits);
			if (!skipRuntimeValidation)
				index.manifest().requireRuntime(runtimeVersion);
			Files.createDirectories(destinationRoot);
			// Each extraction gets a fresh, uniquely named directory, so earlier extractions are
			// never overwritten.
			final Path content = Files.createTempDirectory(destinationRoot.toRealPath(), "gama-package-");
			try {
				long total = 0;
				for (final var entry : index.files().entrySet()) {
					final Path output = content.resolve(entry.getKey());
					Files.createDirectories(output.getParent());
					// CREATE_NEW makes the write fail if a path already exists, which guards
					// against two entries landing on one file.
					try (var input = zip.getInputStream(zip.getEntry(entry.getKey())); var out = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW,
							StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
						// Declared sizes were checked in index, but the actual bytes are limited
						// again here because a ZIP header can understate them.
						total += transfer(input, out, Math.min(limits.fileBytes(), limits.totalBytes() - total));
					}
				}
				try (var input = zip.getInputStream(zip.getEntry(SimulationPackageManifest.FILE))) {
					// The manifest is copied only after all content succeeded, so a directory
					// holding it is complete for Extracted.open.
					Files.copy(input, content.resolve(SimulationPackageManifest.FILE));
				}
				return new Extracted(index.manifest(), content);
			} catch (final IOException | RuntimeException failure) {
				try {
					deleteContent(content);
				} catch (final IOException cleanupFailure) {
					// A cleanup error is attached to the original failure instead of replacing it.
					failure.addSuppressed(cleanupFailure);
				}
				throw failure;
			}
		}
	}

	public static Extracted extract(final Path archive, final Path destinationRoot, final String runtimeVersion) throws IOException {
		return extract(archive, destinationRoot, runtimeVersion, DEFAULT_LIMITS);
	}

	private static Index index(final ZipFile zip, final Limits limits) throws IOException {
		final var manifestEntry = zip.getEntry(SimulationPackageManifest.FILE);
		if (manifestEntry == null || manifestEntry.isDirectory()) throw new IOException("Missing GAMA playable model manifest");
		final var properties = new Properties();
		try (InputStream input = zip.getInputStream(manifestEntry)) {
			final byte[] bytes = input.readNBytes(MAX_MANIFEST_BYTES + 1);
			if (bytes.length > MAX_MANIFEST_BYTES)
				throw new IOException("Playable model manifest is too large");
			properties.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
		} catch (final IllegalArgumentException e) {
			throw new IOException("Invalid GAMA playable model properties", e);
		}
		final var manifest = SimulationPackageManifest.read(properties);
		final Map<String, Long> files = new LinkedHashMap<>();
		final Map<String, String> portable = new LinkedHashMap<>();
		final Enumeration<? extends ZipEntry> entries = zip.entries();
		final int max = limits.files();
		final HashSet<String> names = new HashSet<>();
		int entryCount = 0;
		long total = 0;
		while (entries.hasMoreElements()) {
			final var entry = entries.nextElement();
			// Directory entries end with a slash; trimming it lets a directory and a file with the
			// same name collide in the duplicate check.
			final String name = entry.isDirectory() ? entry.getName().substring(0, entry.getName().length() - 1) : entry.getName();
			// The count allows up to twice the file limit plus one, leaving room for a directory
			// entry per file and the manifest; duplicate names are rejected before any other
			// check.
			if (++entryCount > max * 2L + 1 || !names.add(name))
				throw new IOException("Too many or duplicate ZIP entries: " + name);
			if (entry.isDirectory()) {
				try {
					validatePath(name);
				} catch (final IllegalArgumentException e) {
					throw new IOException("Invalid ZIP directory: " + name, e);
				}
				continue;
			}
			// The manifest was read above and is neither name-checked nor counted against the file
			// limits.
			if (SimulationPackageManifest.FILE.equals(name)) continue;
			checkName(name, portable);
			final long size = entry.getSize();
			// A negative size means the ZIP does not declare it, and such entries are refused
			// because the budget could not be checked in advance.
			if (files.size() >= max || size < 0 || size > limits.fileBytes() || size > limits.totalBytes() - total)
				throw new IOException("Playable model exceeds size limits: " + name);
			files.put(name, size);
			total += size;
		}
		validateContents(manifest, files);
		return new Index(manifest, files);
	}

	private static void validateContents(final SimulationPackageManifest manifest, final Map<String, Long> files) throws IOException {
		if (!files.containsKey("configuration/gama-launcher.properties"))
			throw new IOException("Missing launcher configuration");
		for (final var experiment : manifest.experiments()) {
			if (!files.containsKey("workspace/" + experiment.model())) throw new IOException("Missing experiment model or project: " + experiment.model());
			// The first path segment of the model is taken as its project folder, which must
			// contain a .project file.
			final String projectFolder = experiment.model().split("/", 2)[0];
			if (!files.containsKey("workspace/" + projectFolder + "/.project")) throw new IOException("Missing experiment model or project: " + experiment.model());
		}
		final Set<String> required = new HashSet<>();
		for (final var bundle : manifest.bundles()) {
			// Bundles with an empty artifact need no file, while every file under plugins/ must be
			// declared by some bundle.
			if (bundle.artifact().isEmpty()) continue;
			required.add(bundle.artifact());
			if (!files.containsKey(bundle.artifact())) throw new IOException("Missing plugin: " + bundle.artifact());
		}
		for (final String name : files.keySet()) {
			if (name.startsWith("plugins/") && !required.contains(name))
				throw new IOException("Undeclared plugin: " + name);
		}
	}

	static void checkName(final String name, final Map<String, String> existing) throws IOException {
		checkPortableName(name, existing);
		if (!name.startsWith("workspace/") && !name.startsWith("plugins/") && !"configuration/gama-launcher.properties".equals(name)
				&& !"configuration/gama-launcher-image".equals(name))
			throw new IOException("Unsupported playable model content: " + name);
	}

	static void checkPortableName(final String name, final Map<String, String> existing) throws IOException {
		try {
			validatePath(name);
		} catch (final IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
		// The loop visits each prefix ending before a slash and then the whole name; starting the
		// search at 1 skips a leading slash, which validatePath has already rejected.
		for (int index = name.indexOf('/', 1);; index = name.indexOf('/', index + 1)) {
			final String pathPrefix = index < 0 ? name : name.substring(0, index);
			// Keys fold case and Unicode normalization, so names that differ only in these ways
			// map to one key.
			final String key = Normalizer.normalize(pathPrefix, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
			final String previous = existing.putIfAbsent(key, pathPrefix);
			// A shared directory prefix may repeat with identical spelling, but the full name must
			// be new: "workspace/P/a" after "workspace/p/b" fails on "workspace/P", and
			// "workspace/x" after "workspace/x/y" fails because the full name matches an earlier
			// prefix.
			if (previous != null && (!previous.equals(pathPrefix) || index < 0))
				throw new IOException("Conflicting playable model paths: " + name);
			if (index < 0) break;
		}
	}

	static void validatePath(final String name) {
		if (name == null || name.isEmpty() || name.startsWith("/") || name.contains("\\"))
			throw new IllegalArgumentException("Invalid playable model path: " + name);
		// The -1 limit keeps trailing empty segments, so "a//b" and "a/" are both rejected.
		for (final String segment : name.split("/", -1)) {
			// Besides traversal segments, this rejects names that Windows cannot store: a trailing
			// dot or space, control or reserved characters, and device names with or without an
			// extension, such as "nul.txt".
			if (segment.isEmpty() || segment.equals(".") || segment.equals("..") || segment.equalsIgnoreCase(".metadata") || segment.endsWith(".") || segment.endsWith(" ")
					|| segment.chars().anyMatch(ch -> ch < 32 || "<>:\"|?*".indexOf(ch) >= 0)
					|| segment.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\..*)?"))
				throw new IllegalArgumentException("Non-portable playable model path: " + name);
		}
	}

	private static long transfer(final InputStream input, final OutputStream output, final long limit) throws IOException {
		return transfer(input, output, limit, () -> false);
	}

	private static long transfer(final InputStream input, final OutputStream output, final long limit, final BooleanSupplier isCanceled)
			throws IOException {
		long total = 0;
		final byte[] buffer = new byte[8192];
		for (int read; (read = input.read(buffer)) != -1;) {
			checkCanceled(isCanceled);
			// The check precedes the write, so nothing past the limit is emitted; with limit 10000
			// and 8192 bytes copied, a read of 2000 exceeds the 1808 left and fails.
			if (read > limit - total) throw new IOException("Playable model content exceeds its size limit");
			output.write(buffer, 0, read);
			total += read;
		}
		return total;
	}

	private static void checkCanceled(final BooleanSupplier isCanceled) throws IOException {
		// InterruptedIOException lets cancellation travel through the IOException paths and
		// trigger the same temporary-file cleanup as any other failure.
		if (isCanceled.getAsBoolean()) throw new InterruptedIOException("Model export canceled");
	}

	private static void deleteContent(final Path root) throws IOException {
		try (var paths = Files.walk(root)) {
			// Reverse lexicographic order puts every child before its parent directory, so each
			// directory is empty when deleted.
			for (final var path : paths.sorted(Comparator.reverseOrder()).toList())
				Files.delete(path);
		}
	}
}
