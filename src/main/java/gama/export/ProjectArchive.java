/*
 * Builds, inspects and unpacks .gamp ZIP archives that hold Eclipse project folders under
 * workspace/, plugin payloads under plugins/, and a properties manifest. write walks a project
 * root into a temporary ZIP and appends the manifest built from an Info. It then re-reads that ZIP
 * through index before moving it over the destination. inspect and extract both go through index,
 * which checks entry names, counts and sizes against the SimulationPackage limits, parses each
 * .project, and cross-checks the manifest. extract then copies the indexed files into a temporary
 * directory owned by the returned Extracted; a cancel supplier is polled between files and reads.
 */
package gama.export;

import java.io.ByteArrayInputStream;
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
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** Stand-alone ZIP archive preserving the Eclipse project workspace layout. */
public final class ProjectArchive {

	public static final String EXTENSION = ".gamp";
	public static final String MANIFEST = "gama-project.properties";
	/**
	 * Caps both the manifest and each .project description read, at 1 MiB.
	 */
	private static final int MAX_METADATA = 1024 * 1024;

	/**
	 * Summary of an archive; legacy is true when no manifest was present, in which case runtime is
	 * empty and plugins, links-from-manifest and declared warnings are absent.
	 */
	public record Info(List<String> projects, String runtime, boolean linksResolved, List<String> links,
			List<SimulationPackageManifest.BundleRequirement> plugins, List<String> warnings, int files,
			boolean legacy) {
		/**
		 * List.copyOf makes the record's lists immutable copies, so later changes to the caller's
		 * lists do not leak in, and null elements are rejected.
		 */
		public Info {
			projects = List.copyOf(projects);
			links = List.copyOf(links);
			plugins = List.copyOf(plugins);
			warnings = List.copyOf(warnings);
		}
		/** Human-readable description of the archive contents. */
		public String description() {
			// Optional sections (runtime, links, plugins, warnings, legacy note) are appended only
			// when non-empty, so a bare legacy archive prints just projects, file count and link
			// status.
			return "Projects: " + String.join(", ", projects) + "\nFiles: " + files
					+ (runtime.isBlank() ? "" : "\nCreated with GAMA " + runtime) + "\nLinked resources: "
					+ (linksResolved ? "included or none" : "external targets not included")
					+ (links.isEmpty() ? "" : "\nLinks: " + String.join(", ", links))
					+ (plugins.isEmpty() ? "" : "\nRequired plugins:\n" + String.join("\n", plugins.stream().map(
							p -> p.symbolicName() + " " + p.version() + (p.artifact().isEmpty() ? " (not included)" : " (included)")).toList()))
					+ (warnings.isEmpty() ? "" : "\n\n" + String.join("\n", warnings))
					+ (legacy ? "\nLegacy ZIP: no GAMA dependency manifest." : "");
		}
	}

	/**
	 * files maps entry name to declared size in ZIP order; projects maps project name to its
	 * folder inside the archive, "" for a root-level .project; directories lists explicit
	 * directory entries without trailing slash.
	 */
	private record Index(Info info, Map<String, Long> files, Map<String, String> projects, List<String> directories) {
	}

	/**
	 * Owns the temporary extraction directory; close deletes it recursively, so the project paths
	 * in the map are unusable afterwards.
	 */
	public record Extracted(Path directory, Info info, Map<String, Path> projects) implements AutoCloseable {
		@Override
		public void close() throws IOException { delete(directory); }
	}

	private static final SimulationPackage.Limits LIMITS = SimulationPackage.DEFAULT_LIMITS;

	private ProjectArchive() {
	}

	/**
	 * Only names ending in .gamp must carry the manifest; any other ZIP is indexed as a legacy
	 * archive.
	 */
	public static Info inspect(final Path archive) throws IOException {
		try (final var zip = new ZipFile(archive.toFile())) {
			return index(zip, isProjectArchive(archive)).info();
		}
	}

	/**
	 * Comparison is case-insensitive, so "Model.GAMP" also counts as a project archive.
	 */
	public static boolean isProjectArchive(final Path path) {
		return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION);
	}

	public static void write(final Path projectRoot, final Path archive, final Info info,
			final BooleanSupplier canceled) throws IOException {
		// toRealPath resolves symbolic links, so the containment test below compares real
		// locations rather than spellings.
		final var root = projectRoot.toRealPath();
		final var target = archive.toAbsolutePath().normalize();
		if (!isProjectArchive(target) || target.getParent() == null)
			throw new IOException("Choose a " + EXTENSION + " project archive destination");
		Files.createDirectories(target.getParent());
		// An archive inside its own source would be walked into itself, temporary file included.
		if (target.getParent().toRealPath().resolve(target.getFileName()).startsWith(root))
			throw new IOException("The archive cannot be inside its source");
		// Creating the temporary file beside the target keeps the final ATOMIC_MOVE on one file
		// system.
		final var tmp = Files.createTempFile(target.getParent(), ".gamp-", ".tmp");
		try {
			final Map<String, Long> files = new LinkedHashMap<>();
			final Map<String, String> portableNames = new LinkedHashMap<>();
			long total = 0;
			try (var out = new ZipOutputStream(Files.newOutputStream(tmp));
					var paths = Files.walk(root)) {
				// Sorting makes the entry order deterministic and places each directory before its
				// contents.
				for (final var path : paths.sorted().toList()) {
					checkCanceled(canceled);
					if (Files.isSymbolicLink(path))
						throw new IOException("Symbolic links cannot be archived: " + path);
					if (path.equals(root)) continue;
					// Backslashes from Windows paths become the ZIP separator, e.g.
					// workspace\A\.project becomes workspace/A/.project.
					final var entryName = root.relativize(path).toString().replace('\\', '/');
					if (Files.isDirectory(path)) {
						SimulationPackage.validatePath(entryName);
						out.putNextEntry(new ZipEntry(entryName + "/"));
						out.closeEntry();
						continue;
					}
					SimulationPackage.checkPortableName(entryName, portableNames);
					// Only files need this prefix; directory entries such as workspace itself pass
					// with just path validation.
					if (!entryName.startsWith("workspace/") && !entryName.startsWith("plugins/"))
						throw new IOException("Unexpected project payload: " + entryName);
					if (files.size() >= LIMITS.files()) throw new IOException("Too many archive files");
					out.putNextEntry(new ZipEntry(entryName));
					try (var in = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
						// The budget is the smaller of the per-file cap and what remains of the
						// total; with a 100-byte file cap, a 250-byte total and 200 bytes written,
						// the next file may hold 50 bytes.
						final var copied = copy(in, out, Math.min(LIMITS.fileBytes(), LIMITS.totalBytes() - total),
								canceled);
						total += copied;
						files.put(entryName, copied);
					}
					out.closeEntry();
				}
				// The manifest is written last, after all payload entries, and is built from the
				// caller's Info rather than from the walked files.
				final var metadata = properties(info);
				final var sink = new StringWriter();
				metadata.store(sink, "GAMA editable project archive");
				final var metadataBytes = sink.toString().getBytes(StandardCharsets.UTF_8);
				if (metadataBytes.length > MAX_METADATA) throw new IOException("Project metadata is too large");
				out.putNextEntry(new ZipEntry(MANIFEST));
				out.write(metadataBytes);
				out.closeEntry();
			}
			// Re-indexing with the manifest required means a written archive must pass the same
			// checks as inspect and extract, so an Info whose project list, links or plugins
			// disagree with the payload makes write fail before anything reaches the destination.
			try (var zip = new ZipFile(tmp.toFile())) {
				index(zip, true);
			}
			checkCanceled(canceled);
			// REPLACE_EXISTING lets an existing archive be overwritten in one step.
			Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move the temporary file is gone and this does nothing; on any
			// failure it removes the partial ZIP.
			Files.deleteIfExists(tmp);
		}
	}

	/**
	 * The caller must close the returned Extracted to remove the temporary directory.
	 */
	public static Extracted extract(final Path archive, final BooleanSupplier canceled) throws IOException {
		try (final var zip = new ZipFile(archive.toFile())) {
			final var index = index(zip, isProjectArchive(archive));
			final Path dir = Files.createTempDirectory("gama-project-import-");
			try {
				// Directory entries are created first so empty directories survive extraction.
				for (final var directory : index.directories())
					Files.createDirectories(dir.resolve(directory));
				long total = 0;
				for (final var entry : index.files().entrySet()) {
					checkCanceled(canceled);
					final var path = dir.resolve(entry.getKey());
					Files.createDirectories(path.getParent());
					try (var in = zip.getInputStream(zip.getEntry(entry.getKey()));
							var out = Files.newOutputStream(path)) {
						// Actual bytes are counted here, so an entry whose content exceeds its
						// declared size still hits the size limit.
						total += copy(in, out, Math.min(LIMITS.fileBytes(), LIMITS.totalBytes() - total), canceled);
					}
				}
				final Map<String, Path> projects = new LinkedHashMap<>();
				for (final var entry : index.projects().entrySet())
					projects.put(entry.getKey(), dir.resolve(entry.getValue()));
				return new Extracted(dir, index.info(), Collections.unmodifiableMap(projects));
			} catch (final IOException | RuntimeException e) {
				try { delete(dir); } catch (final IOException cleanup) { e.addSuppressed(cleanup); }
				throw e;
			}
		}
	}

	private static Index index(final ZipFile zip, final boolean requireMetadata) throws IOException {
		final var metadataEntry = zip.getEntry(MANIFEST);
		if (requireMetadata && metadataEntry == null) throw new IOException("Missing GAMA project manifest");
		final var properties = metadataEntry == null ? null
				: read(zip.getInputStream(metadataEntry), MAX_METADATA);
		// A manifest, when present, must declare format 1 and kind project.
		if (properties != null && (!"1".equals(properties.getProperty("format.version"))
				|| !"project".equals(properties.getProperty("archive.kind"))))
			throw new IOException("Unsupported GAMA project archive format");
		final Map<String, Long> files = new LinkedHashMap<>();
		final Map<String, String> portableNames = new LinkedHashMap<>();
		final Set<String> entryNames = new HashSet<>();
		final Map<String, String> projects = new LinkedHashMap<>();
		final List<String> links = new ArrayList<>();
		final List<String> directories = new ArrayList<>();
		final Enumeration<? extends ZipEntry> entries = zip.entries();
		long total = 0;
		int count = 0;
		while (entries.hasMoreElements()) {
			final ZipEntry entry = entries.nextElement();
			// Allows roughly one directory entry per file plus the manifest; with a 1000-file
			// limit, the 2002nd entry fails.
			if (++count > LIMITS.files() * 2L + 1) throw new IOException("Too many ZIP entries");
			var name = entry.getName();
			// The trailing slash is dropped so a directory "a/" and a file "a" collide in
			// entryNames.
			if (entry.isDirectory()) name = name.substring(0, name.length() - 1);
			if (!entryNames.add(name)) throw new IOException("Repeated archive path: " + name);
			if (entry.isDirectory()) {
				try { SimulationPackage.validatePath(name); } catch (final IllegalArgumentException e) { throw new IOException("Invalid ZIP directory", e); }
				directories.add(name);
				continue;
			}
			SimulationPackage.checkPortableName(name, portableNames);
			// The manifest passes the name checks but is not counted as a payload file.
			if (MANIFEST.equals(name)) continue;
			// A size of -1, meaning unknown, is rejected together with oversized entries, so every
			// kept size is known and within budget.
			if (files.size() >= LIMITS.files() || entry.getSize() < 0 || entry.getSize() > LIMITS.fileBytes()
					|| entry.getSize() > LIMITS.totalBytes() - total)
				throw new IOException("Archive exceeds file or size limits: " + name);
			total += entry.getSize();
			files.put(name, entry.getSize());
			// The project folder is the entry's parent: "workspace/A/.project" maps to
			// "workspace/A", a root ".project" maps to "".
			if (name.equals(".project") || name.endsWith("/.project")) {
				final var document = description(zip.getInputStream(entry));
				final var projectName = projectName(document);
				if (projects.putIfAbsent(projectName, name.equals(".project") ? "" :
						name.substring(0, name.length() - "/.project".length())) != null)
					throw new IOException("Duplicate project name in archive: " + projectName);
				// Each link must have exactly one name child, recorded as project/name, e.g.
				// "A/data".
				final var linkedResources = document.getElementsByTagName("link");
				for (int i = 0; i < linkedResources.getLength(); i++) {
					final var names = ((Element) linkedResources.item(i)).getElementsByTagName("name");
					if (names.getLength() != 1) throw new IOException("Invalid linked resource definition");
					final var linkedPath = names.item(0).getTextContent();
					try { SimulationPackage.validatePath(linkedPath); } catch (final IllegalArgumentException e) { throw new IOException("Invalid linked resource path", e); }
					links.add(projectName + "/" + linkedPath);
				}
			}
		}
		validateTree(files.keySet(), directories);
		if (projects.isEmpty()) throw new IOException("No .project description was found in the archive");
		final List<SimulationPackageManifest.BundleRequirement> plugins = new ArrayList<>();
		final List<String> warnings = new ArrayList<>();
		String runtime = "";
		// Without a manifest, link status is derived: resolved only when no .project declares
		// links.
		var resolved = links.isEmpty();
		if (properties != null) {
			runtime = required(properties, "gama.version");
			final var linkStatus = required(properties, "links.resolved");
			if (!"true".equals(linkStatus) && !"false".equals(linkStatus))
				throw new IOException("Invalid linked-resource status");
			resolved = Boolean.parseBoolean(linkStatus);
			final var declaredCount = count(properties, "projects.count");
			if (declaredCount != projects.size()) throw new IOException("Project inventory mismatch");
			final Set<String> declaredNames = new HashSet<>();
			for (int i = 0; i < declaredCount; i++) {
				final var name = required(properties, "project." + i + ".name");
				// Manifest projects must sit exactly at workspace/<name>; a project named A whose
				// .project lives at workspace/B fails.
				if (!declaredNames.add(name) || !("workspace/" + name).equals(projects.get(name)))
					throw new IOException("Project name/location mismatch: " + name);
			}
			// A resolved archive may not keep link elements in any .project; its link list then
			// comes from the manifest instead.
			if (resolved && !links.isEmpty()) throw new IOException("Resolved archive still declares external links");
			if (resolved) {
				final int linkCount = count(properties, "links.count");
				for (int i = 0; i < linkCount; i++)
					links.add(required(properties, "link." + i));
			}
			final int declaredPlugins = count(properties, "plugins.count");
			for (int i = 0; i < declaredPlugins; i++) {
				try {
					final var plugin = new SimulationPackageManifest.BundleRequirement(
							required(properties, "plugin." + i + ".id"), required(properties, "plugin." + i + ".version"),
							required(properties, "plugin." + i + ".artifact"));
					if (plugins.stream().anyMatch(p -> p.symbolicName().equals(plugin.symbolicName())))
						throw new IOException("Duplicate required plugin: " + plugin.symbolicName());
					// A non-empty artifact must name an actual payload file in the archive.
					if (!plugin.artifact().isEmpty() && !files.containsKey(plugin.artifact()))
						throw new IOException("Missing plugin payload: " + plugin.artifact());
					plugins.add(plugin);
				} catch (final IllegalArgumentException e) { throw new IOException("Invalid plugin declaration", e); }
			}
			final int warningCount = count(properties, "warnings.count");
			for (int i = 0; i < warningCount; i++) warnings.add(required(properties, "warning." + i));
			// With a manifest, every plugins/ file must be a declared artifact and every other
			// file must lie inside some project folder.
			for (final var name : files.keySet()) {
				if (name.startsWith("plugins/")) {
					if (plugins.stream().noneMatch(p -> p.artifact().equals(name)))
						throw new IOException("Undeclared plugin: " + name);
				} else if (projects.values().stream().noneMatch(project -> name.startsWith(project + "/"))) {
					throw new IOException("Unexpected project archive file: " + name);
				}
			}
		}
		if (!links.isEmpty() && !resolved)
			warnings.add("Linked resources refer to external locations; their targets are not included.");
		// A root-level project ("") conflicts with any second project; "workspace/A" and
		// "workspace/A/B" conflict, while "workspace/A" and "workspace/AB" do not because of the
		// added "/".
		final var roots = new ArrayList<>(projects.values());
		for (int i = 0; i < roots.size(); i++)
			for (int j = i + 1; j < roots.size(); j++)
				if (roots.get(i).isEmpty() || roots.get(j).isEmpty() || roots.get(i).startsWith(roots.get(j) + "/")
						|| roots.get(j).startsWith(roots.get(i) + "/"))
					throw new IOException("Nested projects are not supported in a project archive");
		// The archive counts as legacy exactly when no manifest was read.
		return new Index(new Info(new ArrayList<>(projects.keySet()), runtime, resolved, links, plugins,
				warnings, files.size(), properties == null), files, projects, directories);
	}

	/**
	 * Rejects paths that would clash on case-insensitive or Unicode-normalizing file systems: each
	 * prefix is NFC-normalized and lower-cased, and the same key must always have the same
	 * spelling and kind; "A/x" with "a/y" fails, as does a file "doc" with "doc/x".
	 */
	private static void validateTree(final Set<String> files, final List<String> directories) throws IOException {
		final Map<String, String> normalizedPaths = new HashMap<>();
		final Map<String, Boolean> normalizedKinds = new HashMap<>();
		for (final var path : Stream.concat(directories.stream(), files.stream()).toList()) {
			final var segments = path.split("/");
			var prefix = "";
			for (int i = 0; i < segments.length; i++) {
				prefix += (i == 0 ? "" : "/") + segments[i];
				final var normalized = Normalizer.normalize(prefix, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
				final var original = normalizedPaths.putIfAbsent(normalized, prefix);
				// A prefix is a directory when it is not the last segment or when the whole path
				// came from the directory list.
				final boolean directory = i < segments.length - 1 || !files.contains(path);
				final var kind = normalizedKinds.putIfAbsent(normalized, directory);
				if (original != null && !original.equals(prefix) || kind != null && kind != directory)
					throw new IOException("Conflicting ZIP paths: " + path);
			}
		}
	}

	/**
	 * Closes the stream; forbidding DOCTYPE and external DTD or schema access prevents entity
	 * expansion and external fetches during parsing.
	 */
	public static Document description(final InputStream input) throws IOException {
		try (input) {
			final var factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			// Reading one byte past the limit distinguishes a description of exactly 1 MiB from a
			// larger one.
			final var bytes = input.readNBytes(MAX_METADATA + 1);
			if (bytes.length > MAX_METADATA) throw new IOException("Project description is too large");
			final var document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
			if (!"projectDescription".equals(document.getDocumentElement().getNodeName()))
				throw new IOException("Invalid project description");
			return document;
		} catch (final ParserConfigurationException | SAXException e) {
			throw new IOException("Invalid project description", e);
		}
	}

	/**
	 * Only direct children of the root element named "name" count; nested name elements, such as
	 * those inside link, are ignored.
	 */
	public static String projectName(final Document document) throws IOException {
		String name = null;
		final var children = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
			if ("name".equals(children.item(i).getNodeName())) {
				if (name != null) throw new IOException("Repeated project name");
				name = children.item(i).getTextContent();
			}
		// A name containing a slash would let a project refer to a folder other than its own, so
		// any separator is rejected.
		if (name == null || name.isBlank() || name.contains("/") || name.contains("\\"))
			throw new IOException("Invalid project name");
		try { SimulationPackage.validatePath(name); }
		catch (final IllegalArgumentException e) { throw new IOException("Invalid project name", e); }
		return name;
	}

	/**
	 * Writes the keys that index reads back, with list items stored as numbered keys after their
	 * count, e.g. links.count=2, link.0, link.1.
	 */
	private static Properties properties(final Info info) {
		final Properties properties = new Properties();
		properties.setProperty("format.version", "1");
		properties.setProperty("archive.kind", "project");
		properties.setProperty("gama.version", info.runtime());
		properties.setProperty("links.resolved", Boolean.toString(info.linksResolved()));
		properties.setProperty("links.count", Integer.toString(info.links().size()));
		for (int i = 0; i < info.links().size(); i++)
			properties.setProperty("link." + i, info.links().get(i));
		properties.setProperty("projects.count", Integer.toString(info.projects().size()));
		for (int i = 0; i < info.projects().size(); i++)
			properties.setProperty("project." + i + ".name", info.projects().get(i));
		properties.setProperty("plugins.count", Integer.toString(info.plugins().size()));
		for (int i = 0; i < info.plugins().size(); i++) {
			final var plugin = info.plugins().get(i);
			properties.setProperty("plugin." + i + ".id", plugin.symbolicName());
			properties.setProperty("plugin." + i + ".version", plugin.version());
			properties.setProperty("plugin." + i + ".artifact", plugin.artifact());
		}
		properties.setProperty("warnings.count", Integer.toString(info.warnings().size()));
		for (int i = 0; i < info.warnings().size(); i++) properties.setProperty("warning." + i, info.warnings().get(i));
		return properties;
	}

	private static Properties read(final InputStream input, final int limit) throws IOException {
		try (input) {
			final var bytes = input.readNBytes(limit + 1);
			if (bytes.length > limit) throw new IOException("Project metadata exceeds its size limit");
			final var properties = new Properties();
			properties.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
			return properties;
		} catch (final IllegalArgumentException e) {
			throw new IOException("Invalid project metadata", e);
		}
	}

	private static String required(final Properties p, final String key) throws IOException {
		final var value = p.getProperty(key);
		if (value == null) throw new IOException("Missing project metadata: " + key);
		return value;
	}

	/**
	 * Counts must be between 0 and the file limit, which bounds the loops that read numbered keys.
	 */
	private static int count(final Properties p, final String key) throws IOException {
		try {
			final var value = Integer.parseInt(required(p, key));
			if (value < 0 || value > LIMITS.files()) throw new NumberFormatException();
			return value;
		} catch (final NumberFormatException e) { throw new IOException("Invalid project metadata count: " + key, e); }
	}

	/**
	 * Stops before writing a chunk that would exceed the limit, so at most limit bytes reach the
	 * output; an empty input returns 0 even with a zero limit.
	 */
	private static long copy(final InputStream in, final OutputStream out, final long limit,
			final BooleanSupplier canceled) throws IOException {
		long total = 0;
		final byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			// Cancellation is checked after every buffered read, so large files can be interrupted
			// mid-copy.
			checkCanceled(canceled);
			if (read > limit - total) throw new IOException("Project archive exceeds size limits");
			out.write(buffer, 0, read);
			total += read;
		}
		return total;
	}

	public static void delete(final Path path) throws IOException {
		try (final var paths = Files.walk(path)) {
			// Reverse order puts children before their parents, so each directory is empty when
			// deleted.
			for (final var p : paths.sorted(Comparator.reverseOrder()).toList())
				Files.delete(p);
		}
	}

	/**
	 * Cancellation is reported as InterruptedIOException, so callers handling IOException also
	 * receive it, and write and extract clean up their temporary files.
	 */
	private static void checkCanceled(final BooleanSupplier canceled) throws IOException {
		if (canceled.getAsBoolean()) throw new InterruptedIOException("Project archive operation canceled");
	}
}
