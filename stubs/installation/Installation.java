/*
 * Assembles the stand-in host installation (no host distribution is served), run by the build on the folder whose
 * plugins/ holds every jar: wraps the plain jars as bundles with bnd, names each bundle SYMBOLICNAME_VERSION.jar,
 * unpacks the launcher's native fragment, and writes configuration/config.ini, the simple configurator's
 * bundles.info and the blank placeholder image that the launcher shows as splash.
 */
import aQute.bnd.osgi.Analyzer;
import aQute.bnd.osgi.Jar;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class Installation {

	public static void main(final String[] args) throws Exception {
		final var install = Path.of(args[0]);
		final var plugins = install.resolve("plugins");
		final var lines = new ArrayList<String>();
		final var locations = new Properties();
		final List<Path> jars;
		try (Stream<Path> files = Files.list(plugins)) {
			jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
		}
		for (final var jar : jars) {
			var manifest = manifest(jar);
			final var artifact = jar.getFileName().toString().replaceFirst("-\\d[^-]*\\.jar$", "");
			if (manifest == null || manifest.getMainAttributes().getValue("Bundle-SymbolicName") == null
					|| "commons-jxpath".equals(artifact)) {
				wrap(jar, "org.apache." + artifact.replace('-', '.'),
						version(jar.getFileName().toString().substring(artifact.length() + 1).replace(".jar", "")));
				manifest = manifest(jar);
			}
			final var id = manifest.getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0].trim();
			final var version = manifest.getMainAttributes().getValue("Bundle-Version");
			var bundle = plugins.resolve(id + "_" + version + ".jar");
			Files.move(jar, bundle);
			if (id.startsWith("org.eclipse.equinox.launcher.")) bundle = unpack(bundle);
			final var location = "plugins/" + bundle.getFileName();
			locations.setProperty(id, location);
			final var start = switch (id) {
				case "org.eclipse.osgi" -> "-1,true";
				case "org.eclipse.equinox.simpleconfigurator" -> "1,true";
				case "org.eclipse.equinox.common", "org.apache.felix.scr" -> "2,true";
				case "org.eclipse.core.runtime" -> "4,true";
				default -> "4,false";
			};
			lines.add(String.join(",", id, version, location, start));
		}
		final var configuration = Files.createDirectories(install.resolve("configuration"));
		Files.createDirectories(configuration.resolve("org.eclipse.equinox.simpleconfigurator"));
		Files.writeString(configuration.resolve("org.eclipse.equinox.simpleconfigurator/bundles.info"),
				"#version=1\n" + String.join("\n", lines) + "\n");
		final var config = new Properties();
		config.setProperty("osgi.framework", "file:" + locations.getProperty("org.eclipse.osgi"));
		config.setProperty("osgi.bundles", "reference:file:"
				+ Path.of(locations.getProperty("org.eclipse.equinox.simpleconfigurator")).getFileName() + "@1:start");
		config.setProperty("org.eclipse.equinox.simpleconfigurator.configUrl",
				"file:org.eclipse.equinox.simpleconfigurator/bundles.info");
		config.setProperty("osgi.bundles.defaultStartLevel", "4");
		config.setProperty("osgi.instance.area.default", "@user.home/.gama/workspace");
		config.setProperty("eclipse.application", "gama.export.DocumentApplication");
		try (var output = Files.newBufferedWriter(configuration.resolve("config.ini"))) {
			config.store(output, "Stand-in host platform installation");
		}
		final var image = new BufferedImage(900, 560, BufferedImage.TYPE_INT_RGB);
		final var graphics = image.createGraphics();
		graphics.setColor(new Color(248, 246, 240));
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		ImageIO.write(image, "bmp", install.resolve("splash.bmp").toFile());
	}

	private static Manifest manifest(final Path jar) throws IOException {
		try (var file = new JarFile(jar.toFile())) {
			return file.getManifest();
		}
	}

	/** An OSGi version from a Maven one: 1.3.04 gives 1.3.4, 1.17 gives 1.17.0. */
	private static String version(final String maven) {
		final var parts = new ArrayList<String>();
		for (final var part : maven.split("\\.")) parts.add(Integer.toString(Integer.parseInt(part)));
		while (parts.size() < 3) parts.add("0");
		return String.join(".", parts);
	}

	/** Makes a bundle of a plain jar: every package exported at its version, every import optional. */
	private static void wrap(final Path jar, final String id, final String version) throws Exception {
		final var wrapped = Files.createTempFile(jar.getParent(), "wrap", ".tmp");
		try (var analyzer = new Analyzer(new Jar(jar.toFile()))) {
			analyzer.setBundleSymbolicName(id);
			analyzer.setBundleVersion(version);
			analyzer.setExportPackage("*;version=" + version);
			analyzer.setImportPackage("*;resolution:=optional");
			final var manifest = analyzer.calcManifest();
			analyzer.getJar().setManifest(manifest);
			analyzer.getJar().write(wrapped.toFile());
		}
		Files.move(wrapped, jar, StandardCopyOption.REPLACE_EXISTING);
	}

	/** Native fragments are installed as folders, from which the launcher loads its library. */
	private static Path unpack(final Path jar) throws IOException {
		final var folder = Files.createDirectories(jar.resolveSibling(jar.getFileName().toString().replace(".jar", "")));
		try (var file = new JarFile(jar.toFile())) {
			for (final var entry : file.stream().filter(entry -> !entry.isDirectory()).toList()) {
				final var target = folder.resolve(entry.getName());
				Files.createDirectories(target.getParent());
				try (var input = file.getInputStream(entry)) {
					Files.copy(input, target);
				}
			}
		}
		Files.delete(jar);
		return folder;
	}
}
