/*
 * Builds the set of bundle IDs in the standard distribution: the declarations already loaded by
 * `GamaBundleLoader`, plus every plugin id listed in two dependency `feature.xml` files. When the
 * class runs from a source project, those files are read from sibling project folders; otherwise
 * they come from classpath resources. The result is an immutable set.
 */
package gama.export;

import gama.api.additions.GamaBundleLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Resolves the bundle identities of GAMA's standard distribution from loaded declarations and dependency features. */
final class StandardDistribution {

	private StandardDistribution() {}

	static Set<String> bundles() throws IOException {
		final Set<String> loaded = GamaBundleLoader.getStandardDistributionBundles();
		// An empty set means the loader has not run yet; failing here avoids returning only the
		// dependency bundles.
		if (loaded.isEmpty()) throw new IOException("Standard GAMA distribution declarations have not been loaded");
		final var bundles = new HashSet<>(loaded);
		for (final String feature : new String[] {
				"gama.feature.dependencies", "gama.feature.ui.dependencies" }) {
			try (final InputStream input = feature(feature)) {
				if (input == null) throw new IOException("Missing standard dependency feature: " + feature);
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Disallowing DOCTYPE declarations rejects any document that declares a DTD or
				// entities. `setFeature` can throw `ParserConfigurationException`, which is
				// reported below as an invalid feature.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.setXIncludeAware(false);
				factory.setExpandEntityReferences(false);
				final Document document = factory.newDocumentBuilder().parse(input);
				// Matches `plugin` elements at any depth in the document.
				final NodeList plugins = document.getElementsByTagName("plugin");
				for (int index = 0; index < plugins.getLength(); index++) {
					final String identity = ((Element) plugins.item(index)).getAttribute("id");
					// `getAttribute` returns an empty string when `id` is absent, which this check
					// rejects.
					if (identity.isBlank()) throw new IOException("Missing bundle identity in " + feature);
					bundles.add(identity);
				}
			} catch (final ParserConfigurationException | SAXException e) {
				throw new IOException("Invalid standard dependency feature: " + feature, e);
			}
		}
		return Set.copyOf(bundles);
	}

	private static InputStream feature(final String name) throws IOException {
		final Bundle bundle = FrameworkUtil.getBundle(StandardDistribution.class);
		if (bundle != null) {
			final Path installed =
					FileLocator.getBundleFileLocation(bundle).map(File::toPath).orElse(null);
			// A bundle location that is a directory containing `src` and `.project` is treated as
			// a workspace project. The feature is then read from a sibling folder named after the
			// feature, and a missing file throws instead of returning null.
			if (installed != null && Files.isDirectory(installed.resolve("src"))
					&& Files.isRegularFile(installed.resolve(".project"))) {
				return Files.newInputStream(installed.getParent().resolve(name + "/feature.xml"));
			}
		}
		// Yields null when the resource is absent, which the caller reports as a missing feature.
		return StandardDistribution.class
				.getResourceAsStream("/standard-dependencies/" + name + "/feature.xml");
	}
}
