/*
 * Stages a set of project files and referenced model data into an empty directory laid out under
 * workspace/, ready for packaging. stage first maps each source to its relative target, then
 * places each data file or directory under a reserved _package_data folder of its project folder,
 * adding shapefile companions. It checks the staged names with SimulationPackage.checkName and
 * writes .project files cleaned by projectDescription. It rewrites models through
 * GamlExportPaths.rewrite using the origin-to-target map, copies other files, and finally records
 * UTF-8 encodings in each project's preferences. The cancel supplier is polled throughout and
 * aborts with InterruptedIOException.
 */
package gama.export;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class PackageProjectStager {

	private PackageProjectStager() {}

	/**
	 * A file on disk, its location relative to workspace/, and the charset used when reading it as
	 * a model; the path is validated with the workspace/ prefix it will have once staged, and file
	 * is normalized so equal files match as map keys.
	 */
	public record Source(Path file, String path, Charset charset) {

		public Source {
			SimulationPackage.validatePath("workspace/" + path);
			file = file.toAbsolutePath().normalize();
		}

	}

	/**
	 * The directory must be absent or empty; data maps a project-relative folder to the files or
	 * directories it refers to.
	 */
	public static void stage(final Path directory, final List<Source> sources, final Map<String, Set<Path>> data,
			final BooleanSupplier canceled) throws IOException {
		Files.createDirectories(directory);
		try (var existing = Files.list(directory)) {
			if (existing.findAny().isPresent()) throw new IOException("Playable model staging requires an empty directory");
		}
		// entries maps each staged relative path to its origin, and paths maps each absolute
		// origin to its staged path for GamlExportPaths.rewrite; insertion order keeps staging
		// deterministic.
		var entries = new LinkedHashMap<Path, Source>();
		var paths = new LinkedHashMap<Path, Path>();
		for (var source : sources) {
			checkCanceled(canceled);
			var target = Path.of("workspace").resolve(source.path());
			if (!Files.isSymbolicLink(source.file()) && Files.isRegularFile(source.file(), NOFOLLOW_LINKS)) {
				// Two sources aimed at one target are rejected, while one file listed twice keeps
				// its first target in paths.
				if (entries.putIfAbsent(target, source) != null) throw new IOException("Conflicting project resource: " + source.path());
				paths.putIfAbsent(source.file(), target);
			} else throw new IOException("Missing or symbolic project resource: " + source.file());
		}
		// Companion suffixes are compared in lower case; .shp.xml spans two extensions.
		var shapeSuffixes = Set.of(".shx", ".dbf", ".prj", ".sbn", ".sbx", ".cpg", ".qix", ".fix", ".shp.xml");
		var index = 0;
		for (var entry : data.entrySet()) {
			SimulationPackage.validatePath("workspace/" + entry.getKey());
			for (var absolute : entry.getValue().stream().sorted().toList()) {
				checkCanceled(canceled);
				var file = absolute.toAbsolutePath().normalize();
				// Skipping here happens before index is incremented, so skipped files use no
				// folder number.
				if (paths.containsKey(file)) continue;// Already staged.
				if (Files.isSymbolicLink(file) || !Files.exists(file, NOFOLLOW_LINKS))
					throw new IOException("Missing or symbolic model data: " + file);
				// index is shared across all data keys, so keys "p/m" with a.csv then b.csv give
				// workspace/p/m/_package_data/0/a.csv and .../1/b.csv.
				var owner = Path.of("workspace", entry.getKey(), "_package_data", Integer.toString(index++));
				// owner.getParent() is workspace/<key>/_package_data; any source already inside it
				// would collide with staged data.
				if (sources.stream().anyMatch(item -> Path.of("workspace").resolve(item.path()).startsWith(owner.getParent())))
					throw new IOException("The project already uses the reserved _package_data directory: " + entry.getKey());
				var target = owner.resolve(file.getFileName());
				if (Files.isDirectory(file, NOFOLLOW_LINKS)) {
					// The directory itself is mapped so references to the folder are rewritten to
					// its staged copy.
					paths.put(file, target);
					try (var stream = Files.walk(file)) {
						// The tree is walked in sorted order; any symbolic link aborts, and empty
						// directories are rejected because only regular files become entries.
						for (var item : stream.sorted().toList()) {
							checkCanceled(canceled);
							if (Files.isSymbolicLink(item)) throw new IOException("Model data contains a symbolic link: " + item);
							if (Files.isDirectory(item)) {
								try (var children = Files.list(item)) {
									if (children.findAny().isEmpty())
										throw new IOException("Empty model data directories cannot be packaged: " + item);
								}
							}
							if (!Files.isDirectory(item, NOFOLLOW_LINKS)) addData(item, target.resolve(file.relativize(item)), entries,
									paths);
						}
					}
					continue;
				}
				addData(file, target, entries, paths);
				var name = file.getFileName().toString();
				// For roads.shp, siblings such as roads.dbf or ROADS.shx match the prefix
				// case-insensitively and are staged beside it in the same owner folder.
				if (name.toLowerCase(Locale.ROOT).endsWith(".shp")) {
					var prefix = name.substring(0, name.length() - 4);
					try (var siblings = Files.list(file.getParent())) {
						for (var sibling : siblings.sorted().toList()) {
							var siblingName = sibling.getFileName().toString();
							if (siblingName.length() <= prefix.length() || !siblingName.regionMatches(true, 0, prefix, 0, prefix.length()))
								continue;
							if (!shapeSuffixes.contains(siblingName.substring(prefix.length()).toLowerCase(Locale.ROOT))) continue;
							addData(sibling, owner.resolve(siblingName), entries, paths);
						}
					}
				}
			}
		}
		// names collects every staged name for SimulationPackage.checkName, with Windows
		// separators turned into '/'.
		var names = new LinkedHashMap<String, String>();
		var settings = new HashSet<Path>();
		for (var path : entries.keySet()) {
			SimulationPackage.checkName(path.toString().replace('\\', '/'), names);
			// subpath(0, 2) is workspace/<project>, whose preferences file will be written for any
			// model, so its name is checked even when no source provides it.
			if (isModel(path)) settings.add(path.subpath(0, 2).resolve(".settings/org.eclipse.core.resources.prefs"));
		}
		for (var setting : settings)
			if (!entries.containsKey(setting)) SimulationPackage.checkName(setting.toString().replace('\\', '/'), names);
		for (var entry : entries.entrySet()) {
			checkCanceled(canceled);
			var relative = entry.getKey();
			var source = entry.getValue();
			var destination = directory.resolve(relative);
			Files.createDirectories(destination.getParent());
			// A .project three segments deep sits at a project root and must name that project's
			// directory; models are read in their source charset and written by Files.writeString
			// as UTF-8; anything else is copied byte for byte.
			if (relative.getNameCount() == 3 && relative.getFileName().toString().equals(".project")) {
				Files.writeString(destination, projectDescription(Files.readString(source.file()), relative.getName(1).toString()));
			} else if (isModel(relative)) Files.writeString(destination,
					GamlExportPaths.rewrite(Files.readString(source.file(), source.charset()), source.file(), relative, paths));
			else copy(source.file(), destination, canceled);
		}
		// Records UTF-8 as the encoding of every staged model in its project's preferences.
		var preferences = new LinkedHashMap<Path, Properties>();
		for (var relative : entries.keySet()) {
			if (!isModel(relative)) continue;
			checkCanceled(canceled);
			// The preferences file is read from the staged copy, so one copied from the sources
			// keeps its other settings; it is loaded once and shared by all models of the project.
			var file = directory.resolve(relative.subpath(0, 2)).resolve(".settings/org.eclipse.core.resources.prefs");
			var item = preferences.get(file);
			if (item == null) {
				item = new Properties();
				if (Files.exists(file)) try (var input = Files.newInputStream(file)) {
					item.load(input);
				}
				item.setProperty("eclipse.preferences.version", "1");
				preferences.put(file, item);
			}
			// Keys are relative to the project, e.g. workspace/p/models/a.gaml gives
			// encoding/models/a.gaml=UTF-8.
			item.setProperty("encoding/" + relative.subpath(2, relative.getNameCount()).toString().replace('\\', '/'), "UTF-8");
		}
		// Each preferences file is written once, after all its models have been recorded.
		for (var entry : preferences.entrySet()) {
			Files.createDirectories(entry.getKey().getParent());
			try (var output = Files.newOutputStream(entry.getKey())) {
				entry.getValue().store(output, null);
			}
		}
	}

	/**
	 * CREATE_NEW makes an existing destination an error; cancellation is checked after each
	 * 8192-byte read, so large files can be interrupted.
	 */
	static void copy(final Path source, final Path destination, final BooleanSupplier canceled) throws IOException {
		try (var input = Files.newInputStream(source, NOFOLLOW_LINKS);
				var output = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW)) {
			var buffer = new byte[8192];
			int length;
			while ((length = input.read(buffer)) != -1) {
				checkCanceled(canceled);
				output.write(buffer, 0, length);
			}
		}
	}

	/**
	 * The leading workspace segment is dropped to form the Source path, which the Source
	 * constructor validates again; UTF-8 only matters if the data file is a model.
	 */
	private static void addData(final Path file, final Path target, final Map<Path, Source> entries, final Map<Path, Path> paths)
			throws IOException {
		if (!Files.isRegularFile(file, NOFOLLOW_LINKS)) throw new IOException("Model data is not a regular file: " + file);
		var relative = target.subpath(1, target.getNameCount()).toString().replace('\\', '/');
		if (entries.putIfAbsent(target, new Source(file, relative, UTF_8)) != null)
			throw new IOException("Conflicting model data: " + target);
		paths.putIfAbsent(file, target);
	}

	/**
	 * Extensions are matched case-insensitively, so A.GAML counts.
	 */
	private static boolean isModel(final Path path) {
		var name = path.getFileName().toString().toLowerCase(Locale.ROOT);
		return name.endsWith(".gaml") || name.endsWith(".experiment");
	}

	/**
	 * DOCTYPE declarations are rejected and external DTD and schema access is disabled before
	 * parsing; the root must be projectDescription with exactly one direct name child equal to
	 * expected.
	 */
	static String projectDescription(final String xml, final String expected) throws IOException {
		try {
			var factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			var document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			if (!document.getDocumentElement().getNodeName().equals("projectDescription"))
				throw new IOException("Invalid project description for " + expected);
			// Drops linked resources, variables and resource filters.
			for (var name : List.of("linkedResources", "variableList", "filteredResources")) {
				// The NodeList is live and searches the whole document, so removing item(0)
				// shrinks it until every nested match is gone.
				var nodes = document.getElementsByTagName(name);
				while (nodes.getLength() > 0)
					nodes.item(0).getParentNode().removeChild(nodes.item(0));
			}
			var count = 0;
			var children = document.getDocumentElement().getChildNodes();
			// Only direct children of the root are counted, so name elements nested deeper, for
			// example in build commands, are ignored.
			for (var index = 0; index < children.getLength(); index++) {
				var child = children.item(index);
				if (child.getNodeName().equals("name")) {
					if (!child.getTextContent().equals(expected))
						throw new IOException("Project description name must match its workspace directory: " + expected);
					count++;
				}
			}
			if (count != 1) throw new IOException("Missing or repeated project name: " + expected);
			var transformer = TransformerFactory.newInstance();
			transformer.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformer.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			var writer = new StringWriter();
			transformer.newTransformer().transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (ParserConfigurationException | SAXException | TransformerException | IllegalArgumentException e) {
			// Parser, transformer and unsupported-attribute failures are all reported as
			// IOException naming the project.
			throw new IOException("Unable to materialize project description: " + expected, e);
		}
	}

	/**
	 * InterruptedIOException lets callers tell cancellation apart from other IO failures.
	 */
	private static void checkCanceled(final BooleanSupplier canceled) throws IOException {
		if (canceled.getAsBoolean()) throw new InterruptedIOException("Model export canceled");
	}

}
