/*
 * Tracks changes to a workspace between a snapshot and a save or discard. Setup snapshots two
 * files with initialize, changes one of them and adds a new file in another folder. Each test
 * therefore starts with exactly one changed file and one new file.
 */
package gama.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimulationArtifactsTest {

	@TempDir
	Path temp;
	Path workspace;
	final SimulationArtifacts artifacts = new SimulationArtifacts();

	@BeforeEach
	void startAndChange() throws IOException {
		workspace = Files.createDirectories(temp.resolve("workspace/p/includes"));
		Files.writeString(workspace.resolve("kept.csv"), "1");
		Files.writeString(workspace.resolve("changed.csv"), "1");
		artifacts.initialize(temp.resolve("workspace"));
		assertFalse(artifacts.hasChanges(temp.resolve("workspace")));
		Files.writeString(workspace.resolve("changed.csv"), "2");
		Files.createDirectories(workspace.resolve("../results"));
		Files.writeString(workspace.resolve("../results/new.csv"), "3");
		assertTrue(artifacts.hasChanges(temp.resolve("workspace")));
	}

	@Test
	void savesOnlyTheChangedFiles() throws IOException {
		// save returns true and copies only the changed and new files, keeping their paths
		// relative to the workspace. Afterwards hasChanges reports nothing.
		assertTrue(artifacts.save(temp.resolve("workspace"), temp.resolve("saved"), new NullProgressMonitor()));
		assertEquals("2", Files.readString(temp.resolve("saved/p/includes/changed.csv")));
		assertEquals("3", Files.readString(temp.resolve("saved/p/results/new.csv")));
		assertFalse(Files.exists(temp.resolve("saved/p/includes/kept.csv")));
		assertFalse(artifacts.hasChanges(temp.resolve("workspace")));
		// A save destination inside the workspace throws IOException.
		assertThrows(IOException.class,
				() -> artifacts.save(temp.resolve("workspace"), workspace.resolve("inside"), new NullProgressMonitor()));
	}

	@Test
	void discardRestoresChangedFilesAndDeletesNewOnes() throws IOException {
		// discard restores the changed file's first content and deletes the new file.
		artifacts.discard(temp.resolve("workspace"));
		assertEquals("1", Files.readString(workspace.resolve("changed.csv")));
		assertFalse(Files.exists(workspace.resolve("../results/new.csv")));
		assertFalse(artifacts.hasChanges(temp.resolve("workspace")));
		artifacts.releaseOriginals();
		// After releaseOriginals, discard throws IOException, so any discard has to come before
		// the release.
		assertThrows(IOException.class, () -> artifacts.discard(temp.resolve("workspace")));
	}
}
