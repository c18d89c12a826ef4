/*
 * Stand-in for the host platform's bundle loader (no registry serves it): it knows the installed gama.* and gaml.*
 * bundles, reports a status line for each one it loads and runs the language additions it contributes.
 */
package gama.api.additions;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public final class GamaBundleLoader {

	/** Reports what the loader is doing to whoever shows it, such as the startup splash. */
	public static final class LoadingStatus {

		private static final List<Consumer<String>> LISTENERS = new CopyOnWriteArrayList<>();

		private LoadingStatus() {}

		public static void addListener(final Consumer<String> listener) {
			LISTENERS.add(listener);
		}

		public static void removeListener(final Consumer<String> listener) {
			LISTENERS.remove(listener);
		}

		static void report(final String status) {
			LISTENERS.forEach(listener -> listener.accept(status));
		}
	}

	private GamaBundleLoader() {}

	public static Set<String> getStandardDistributionBundles() {
		return installed().map(Bundle::getSymbolicName).collect(Collectors.toSet());
	}

	/** Loads every installed gama.* and gaml.* bundle: its status line, then its gaml.additions.NAME.GamlAdditions if any. */
	public static void loadPlugins() throws ReflectiveOperationException {
		for (final Bundle bundle : installed().toList()) {
			final String name = bundle.getSymbolicName();
			LoadingStatus.report("Loading " + name + " " + bundle.getVersion());
			final Class<?> additions;
			try {
				additions = bundle.loadClass("gaml.additions." + name.substring(name.lastIndexOf('.') + 1) + ".GamlAdditions");
			} catch (final ClassNotFoundException none) {
				continue;
			}
			((AbstractGamlAdditions) additions.getConstructor().newInstance()).initialize();
		}
	}

	private static Stream<Bundle> installed() {
		return Stream.of(FrameworkUtil.getBundle(GamaBundleLoader.class).getBundleContext().getBundles())
				.filter(bundle -> bundle.getSymbolicName() != null
						&& (bundle.getSymbolicName().startsWith("gama.") || bundle.getSymbolicName().startsWith("gaml.")));
	}
}
