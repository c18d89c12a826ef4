package gama.export;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the launcher of the assembled installation under xvfb-run, as a user does, with a home folder of its own. */
final class InstalledLauncher {

	record Run(int exit, String output) {}

	private InstalledLauncher() {}

	static Run run(final Path home, final String... arguments) throws Exception {
		final var command = new ArrayList<>(List.of("xvfb-run", "-a",
				Path.of(System.getProperty("gama.install", "target/gama"), "gama").toString(), "-consoleLog"));
		command.addAll(List.of(arguments));
		command.addAll(List.of("-vmargs", "-Duser.home=" + home));
		// The output goes to a file, so that a launcher that never ends (an error dialog left open) fails the run.
		final var log = Files.createTempFile("launcher", ".log");
		final var process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		final var ended = process.waitFor(2, TimeUnit.MINUTES);
		if (!ended) process.descendants().forEach(ProcessHandle::destroyForcibly);
		final var output = Files.readString(log);
		assertTrue(ended, output);
		return new Run(process.exitValue(), output);
	}
}
