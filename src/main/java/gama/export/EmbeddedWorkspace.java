/*
 * Registers the project folders of a workspace directory as Eclipse projects and compiles a GAML
 * startup model. Each direct child holding a `.project` file is created, or checked against an
 * existing project of the same name, and then opened. `compile` names the model by a platform
 * resource URI, so the projects that hold it are registered first.
 */
package gama.export;

import gama.api.kernel.species.IModelSpecies;

import gaml.compiler.GamlStandaloneSetup;
import gaml.compiler.validation.GamlModelBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;

public final class EmbeddedWorkspace {

	/**
	 * Created on the first `compile` and reused afterwards.
	 */
	private GamlModelBuilder builder;

	public void registerProjects() throws IOException, CoreException {
		// Uses the embedded workspace folder that ExportHelper resolves for an empty relative
		// path.
		registerProjects(Path.of(ExportHelper.toAbsoluteFromEmbeddedWorkspacePath("")));
	}

	public void registerProjects(final Path workspace) throws IOException, CoreException {
		final var projectWorkspace = ResourcesPlugin.getWorkspace();
		// Only direct children are visited, and try-with-resources closes the listing.
		try (var projectDirectories = Files.list(workspace)) {
			for (final var projectDirectory : (Iterable<Path>) projectDirectories::iterator) {
				final var descriptionFile = projectDirectory.resolve(".project");
				if (!Files.isRegularFile(descriptionFile)) {
					continue;
				}
				final var description = projectWorkspace.loadProjectDescription(
						org.eclipse.core.runtime.Path.fromOSString(descriptionFile.toString()));
				final var project = projectWorkspace.getRoot().getProject(description.getName());
				final var projectDirectoryReal = projectDirectory.toRealPath();
				// Paths are compared as real paths, so links to the same folder match; any other
				// location for that name is an IOException.
				if (project.exists()) {
					if (project.getLocation() == null || !project.getLocation().toFile().toPath().toRealPath()
							.equals(projectDirectoryReal)) {
						throw new IOException("A different project is already registered as " + description.getName());
					}
				} else {
					// A folder at the default spot (workspace root plus project name) gets a null
					// location; elsewhere the real path is stored: with root /w, project m at /w/m
					// gets null and at /x/m gets /x/m.
					final var workspaceReal = projectWorkspace.getRoot().getLocation().toFile().toPath().toRealPath();
					description.setLocation(workspaceReal.resolve(description.getName()).equals(projectDirectoryReal)
							? null : org.eclipse.core.runtime.Path.fromOSString(projectDirectoryReal.toString()));
					project.create(description, null);
				}
				// Covers both newly created projects and existing closed ones.
				if (!project.isOpen()) {
					project.open(null);
				}
			}
		}
	}

	public IModelSpecies compile(final String startupModel) throws IOException {
		// Uses a standalone GAML setup when the editor bundle is absent, otherwise the shared
		// builder.
		if (builder == null) {
			builder = Platform.getBundle("gama.ui.editor") == null
					? new GamlModelBuilder(GamlStandaloneSetup.doSetup()) : GamlModelBuilder.getInstance();
		}
		final var diagnostics = new ArrayList();
		final var species = builder.compile(URI.createPlatformResourceURI(startupModel, true), diagnostics);
		// A null species fails with the collected diagnostics in the message.
		if (species == null) {
			throw new IOException("Unable to compile the startup model: " + diagnostics);
		}
		return species;
	}
}
