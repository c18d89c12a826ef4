/*
 * Stand-in for the host platform's model compiler (no registry serves it): a model compiles when its file exists
 * and the stand-in reader accepts its text; the only language it knows is the core one of gama.core.
 */
package gaml.compiler.validation;

import gama.api.kernel.species.IModelSpecies;

import gaml.compiler.GamlStandaloneSetup;
import gaml.compiler.gaml.GamlReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public class GamlModelBuilder {

	private record Species(EObject syntax) implements IModelSpecies {
		@Override
		public EObject getSyntax() {
			return syntax;
		}

		@Override
		public Set<String> getPlugins() {
			return Set.of("gama.core");
		}
	}

	private static GamlModelBuilder instance;
	private final GamlReader reader;

	public GamlModelBuilder(final GamlReader reader) {
		this.reader = reader;
	}

	public static synchronized GamlModelBuilder getInstance() {
		if (instance == null) instance = new GamlModelBuilder(GamlStandaloneSetup.doSetup());
		return instance;
	}

	/** Returns the compiled model, or null with the problems added to the list. */
	public IModelSpecies compile(final URI uri, final List<String> problems) {
		final Path file;
		if (uri.isPlatformResource()) {
			final var location = ResourcesPlugin.getWorkspace().getRoot()
					.getFile(new org.eclipse.core.runtime.Path(uri.toPlatformString(true))).getLocation();
			file = location == null ? null : location.toFile().toPath();
		} else file = uri.isFile() ? Path.of(uri.toFileString()) : null;
		if (file == null || !Files.isRegularFile(file)) {
			problems.add("No model file at " + uri);
			return null;
		}
		try {
			return new Species(reader.read(Files.readString(file)));
		} catch (final IOException | IllegalArgumentException e) {
			problems.add(uri + ": " + e.getMessage());
			return null;
		}
	}
}
