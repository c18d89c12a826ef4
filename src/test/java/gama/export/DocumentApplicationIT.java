/*
 * Drives the installed launcher with document arguments. A .gamx package opens in a player session
 * under the test home's .gama/package-sessions. Other documents go to the modeler and create no
 * session. The first test reads the files the player leaves in the session content, then removes
 * the session.
 */
package gama.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentApplicationIT {

	@TempDir
	Path home;

	@Test
	void opensAPackageInItsPrivatePlayer() throws Exception {
		// The platform leaves the space of the session's workspace and configuration unescaped in their URLs.
		final var home = Files.createDirectory(this.home.resolve("home with space"));
		final var archive = TestPackages.write(home, new LauncherConfiguration("Demo", "A demo", "", ""));
		final var run = InstalledLauncher.run(home, archive.toString());
		assertEquals(0, run.exit(), run.output());
		final var sessions = home.resolve(".gama/package-sessions");
		final var session = SimulationPackageSessions.list(sessions).get(0);
		assertEquals("demo", session.id());
		assertEquals(archive.toString(), session.source());
		final var content = session.content();
		// bootstrap.ready records that the package was not played inside the launching process.
		assertTrue(Files.readString(content.resolve("bootstrap.ready")).contains("in-process=false"));
		assertEquals("main@p/models/m.gaml\n", Files.readString(content.resolve("player.ready")));
		assertTrue(Files.readString(content.resolve("player.log"))
				.contains("Playing Demo: compiled /p/models/m.gaml, experiment main"));
		// The player's window closes with the display; its session can then be removed.
		for (var wait = 0; wait < 100 && SimulationPackageSessions.list(sessions).get(0).running(); wait++)
			Thread.sleep(100);
		SimulationPackageSessions.delete(sessions, content);
		assertEquals(0, SimulationPackageSessions.list(sessions).size());
	}

	@Test
	void handsOtherDocumentsToTheModeler() throws Exception {
		// Because not every document is a package, both go to the modeler and no session is
		// created.
		final var run = InstalledLauncher.run(home, "first.gamx", "m.gaml");
		assertEquals(0, run.exit(), run.output());
		assertTrue(run.output().contains("Modeler opens [first.gamx, m.gaml] (startup arguments consumed: true)"),
				run.output());
		assertEquals(0, SimulationPackageSessions.list(home.resolve(".gama/package-sessions")).size());
	}
}
