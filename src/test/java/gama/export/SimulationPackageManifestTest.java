/*
 * Checks that a SimulationPackageManifest reads back equal from its own properties, and how it
 * compares runtime and bundle versions.
 */
package gama.export;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimulationPackageManifestTest {

	@Test
	void readsWhatItWrites() throws IOException {
		final var manifest = new SimulationPackageManifest("org.demo", "2.1", "1.9.5",
				List.of(new SimulationPackageManifest.Experiment("p/models/m.gaml", "main"),
						new SimulationPackageManifest.Experiment("p/models/b.experiment", "batch")),
				List.of(new SimulationPackageManifest.BundleRequirement("gama.core", "1.2.3.qualifier", ""),
						new SimulationPackageManifest.BundleRequirement("org.demo.plugin", "1.0.0.v1",
								"plugins/org.demo.plugin_1.0.0.v1.jar")));
		assertEquals(manifest, SimulationPackageManifest.read(manifest.properties()));
		// The constructor drops the qualifier: 1.2.3.qualifier is kept as 1.2.3.
		assertEquals("1.2.3", manifest.bundles().get(0).version());
		final var properties = manifest.properties();
		// A format.version of 01 is not accepted, so read throws.
		properties.setProperty("format.version", "01");
		assertThrows(IOException.class, () -> SimulationPackageManifest.read(properties));
	}

	@Test
	void comparesRuntimeAndBundleVersions() {
		final var manifest = TestPackages.manifest("1.9.5");
		// Version parts compare as numbers, so 1.10 satisfies a 1.9.5 runtime while 1.9 does not.
		// Next is not a version at all. A -SNAPSHOT suffix and a trailing zero do not count, so
		// 1.0 satisfies 1.0.0-SNAPSHOT.
		assertDoesNotThrow(() -> manifest.requireRuntime("1.10"));
		assertDoesNotThrow(() -> TestPackages.manifest("1.0.0-SNAPSHOT").requireRuntime("1.0"));
		assertThrows(SimulationPackageManifest.CompatibilityException.class, () -> manifest.requireRuntime("1.9"));
		assertThrows(SimulationPackageManifest.CompatibilityException.class, () -> manifest.requireRuntime("next"));
		// A host requirement (empty artifact) accepts any version at least its own. A shipped one
		// accepts only its exact version.
		final var host = new SimulationPackageManifest.BundleRequirement("gama.core", "2.0.0", "");
		assertTrue(host.accepts("2.1.0"));
		assertFalse(host.accepts("1.9.9"));
		final var shipped = new SimulationPackageManifest.BundleRequirement("a.b", "2.0.0", "plugins/a.b_2.0.0.jar");
		assertTrue(shipped.accepts("2.0.0"));
		assertFalse(shipped.accepts("2.1.0"));
	}
}
