/*
 * Stages a fake host installation in a temporary folder: empty bundle jars, a simpleconfigurator
 * bundles.info inventory, a config.ini and an executable gama script. The tests check how
 * SimulationPackageLauncher.prepare turns a package into a private player configuration and
 * command line, and what it refuses. Each case goes through the prepare helper, which can copy a
 * plugin jar into the package content before writing the archive. The refused helper then checks
 * the message of the IOException.
 */
package gama.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SimulationPackageLauncher.prepare on a small fake installation whose bundles are empty files. */
class SimulationPackageLauncherTest {

	@TempDir
	Path temp;
	Path install;
	Path launcher;

	@BeforeEach
	void install() throws IOException {
		// install first points at the plugins folder so the loop can write the jars there.
		install = Files.createDirectories(temp.resolve("install/plugins"));
		final var inventory = new StringBuilder("#version=1\n");
		for (final var bundle : List.of("org.eclipse.osgi", "org.eclipse.equinox.common",
				"org.eclipse.equinox.simpleconfigurator", "gama.core", "gama.export", "gama.ui.export")) {
			Files.writeString(install.resolve(bundle + "_1.0.0.jar"), "");
			// Each inventory line holds the symbolic name, version, relative location, start level
			// 4 and false for no auto-start. This is the bundles.info layout that
			// simpleconfigurator reads.
			inventory.append(bundle).append(",1.0.0,plugins/").append(bundle).append("_1.0.0.jar,4,false\n");
		}
		// From here on, install is the installation root.
		install = install.getParent();
		Files.createDirectories(install.resolve("configuration/org.eclipse.equinox.simpleconfigurator"));
		Files.writeString(install.resolve("configuration/org.eclipse.equinox.simpleconfigurator/bundles.info"),
				inventory);
		// The host's shared configuration area and its own application are set here so the test
		// can check that the player's config.ini drops the first and replaces the second.
		Files.writeString(install.resolve("configuration/config.ini"),
				"osgi.configuration.area=/shared\neclipse.application=gama.export.DocumentApplication\n");
		launcher = Files.writeString(install.resolve("gama"), "#!/bin/sh\n");
		launcher.toFile().setExecutable(true);
	}

	private SimulationPackageLauncher.Prepared prepare(final SimulationPackageManifest.BundleRequirement requirement,
			final Path plugin) throws IOException {
		final var content = TestPackages.content(Files.createTempDirectory(temp, "content"),
				new LauncherConfiguration("Demo", "", "", ""));
		// The jar takes the file name of the requirement's artifact without its plugins/ prefix,
		// so plugins/gama.core_1.0.0.jar becomes content/plugins/gama.core_1.0.0.jar.
		if (plugin != null) Files.copy(plugin, Files.createDirectories(content.resolve("plugins"))
				.resolve(requirement.artifact().substring("plugins/".length())));
		final var archive = temp.resolve("demo.gamx");
		SimulationPackage.write(content, archive, TestPackages.manifest("1.0", requirement));
		return SimulationPackageLauncher.prepare(archive, temp.resolve("sessions"), install, launcher, "1.0");
	}

	@Test
	void writesThePrivateConfigurationOfAPlayer() throws IOException {
		final var prepared = prepare(new SimulationPackageManifest.BundleRequirement("gama.core", "1.0.0", ""), null);
		final var config = new Properties();
		try (var input = Files.newBufferedReader(prepared.configuration().resolve("config.ini"))) {
			config.load(input);
		}
		assertEquals(SimulationPackageLauncher.APPLICATION, config.getProperty("eclipse.application"));
		// The player must not reuse the host's shared configuration area.
		assertEquals(null, config.getProperty("osgi.configuration.area"));
		// The framework is given as the file URI of the host's real osgi jar, so a symbolic link
		// in the temporary path does not change it.
		assertEquals(install.toRealPath().resolve("plugins/org.eclipse.osgi_1.0.0.jar").toUri().toString(),
				config.getProperty("osgi.framework"));
		assertTrue(config.getProperty("osgi.bundles").endsWith("org.eclipse.equinox.simpleconfigurator_1.0.0.jar@1:start"));
		final var inventory = Files.readAllLines(
				prepared.configuration().resolve("org.eclipse.equinox.simpleconfigurator/bundles.info"));
		// Seven lines is as many as the host inventory: a header and six bundles. The next check
		// expects gama.core at an absolute file URI instead of its relative plugins path.
		assertEquals(7, inventory.size());
		assertTrue(inventory.contains("gama.core,1.0.0,"
				+ install.toRealPath().resolve("plugins/gama.core_1.0.0.jar").toUri() + ",4,false"));
		final var command = prepared.command();
		assertEquals(launcher.toRealPath().toString(), command.get(0));
		// The argument after -data must be the session's workspace.
		assertEquals(prepared.workspace().toString(), command.get(command.indexOf("-data") + 1));
		assertTrue(command.contains("-Dgama.package.content=" + prepared.content()));
		// prepare also registers a session that list can find, here with the id demo.
		assertEquals("demo", SimulationPackageSessions.list(temp.resolve("sessions")).get(0).id());
	}

	private void refused(final String message, final SimulationPackageManifest.BundleRequirement requirement,
			final Path plugin) {
		final var refusal = assertThrows(IOException.class, () -> prepare(requirement, plugin));
		assertTrue(refusal.getMessage().contains(message), refusal.getMessage());
	}

	@Test
	void refusesWhatTheHostCannotPlay() throws IOException {
		// gama.extension is not in the host inventory, and its empty artifact means the package
		// expects the host to provide it.
		refused("Missing host bundle: gama.extension",
				new SimulationPackageManifest.BundleRequirement("gama.extension", "1.0.0", ""), null);
		// A jar holding only a manifest that names gama.core 1.0.0 is shipped in the package,
		// while the host already installs gama.core.
		final var jar = temp.resolve("gama.core.jar");
		final var manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "gama.core");
		manifest.getMainAttributes().putValue("Bundle-Version", "1.0.0");
		new JarOutputStream(Files.newOutputStream(jar), manifest).close();
		refused("cannot replace an installed bundle: gama.core",
				new SimulationPackageManifest.BundleRequirement("gama.core", "1.0.0", "plugins/gama.core_1.0.0.jar"), jar);
		// The host has gama.core 1.0.0, so a requirement of 2.0.0 cannot be met.
		assertThrows(SimulationPackageManifest.CompatibilityException.class,
				() -> prepare(new SimulationPackageManifest.BundleRequirement("gama.core", "2.0.0", ""), null));
		// None of the refused attempts may leave a session behind.
		assertEquals(List.of(), SimulationPackageSessions.list(temp.resolve("sessions")));
	}
}
