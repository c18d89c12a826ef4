/*
 * Registers two session folders, marks the older as owned by the running test process, and checks
 * the listing and deletion rules. list must order sessions newest first, skip a folder never
 * registered and report which session is running. delete must refuse a running session and an
 * unregistered folder.
 */
package gama.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimulationPackageSessionsTest {

	@TempDir
	Path sessions;

	@Test
	void listsNewestFirstAndKeepsTheSessionOfARunningPlayer() throws Exception {
		final var older = Files.createDirectory(sessions.resolve("gama-package-older"));
		final var newer = Files.createDirectory(sessions.resolve("gama-package-newer"));
		SimulationPackageSessions.register(older, Path.of("older.gamx"), TestPackages.manifest("1.0"));
		// The pause gives the two registrations distinct times, so newest first has one answer.
		Thread.sleep(5);
		SimulationPackageSessions.register(newer, Path.of("newer.gamx"), TestPackages.manifest("1.0"));
		// The test process is alive, so the older session counts as running.
		SimulationPackageSessions.recordProcess(older, ProcessHandle.current());
		Files.createDirectory(sessions.resolve("not-a-session"));
		final var listed = SimulationPackageSessions.list(sessions);
		assertEquals(List.of(newer, older), listed.stream().map(SimulationPackageSessions.Session::content).toList());
		assertFalse(listed.get(0).running());
		assertTrue(listed.get(1).running());
		// The source is kept as the absolute form of the relative archive path given at
		// registration.
		assertEquals(Path.of("older.gamx").toAbsolutePath().toString(), listed.get(1).source());
		final var refusal = assertThrows(IOException.class, () -> SimulationPackageSessions.delete(sessions, older));
		assertTrue(refusal.getMessage().contains("Close the simulation player"));
		SimulationPackageSessions.delete(sessions, newer);
		assertFalse(Files.exists(newer));
		assertTrue(Files.exists(older));
		assertThrows(IOException.class,
				() -> SimulationPackageSessions.delete(sessions, sessions.resolve("not-a-session")));
	}
}
