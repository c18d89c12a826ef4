/*
 * Manages player session directories under `~/.gama/package-sessions`, each holding a
 * `player-session.properties` metadata file and a `player-session.lock` file. `register` writes
 * the first metadata, and `recordProcess` later adds the player's pid and start instant. Both
 * write through a temporary file and an atomic move. `list` and `delete` validate every session
 * through `read`. A session counts as running only while a live process has the recorded pid and
 * start time. `delete` accepts only a direct, non-link `gama-package-` child of the sessions
 * directory and removes it while holding the session's exclusive lock.
 */
package gama.export;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Lists and disposes application-owned playable model sessions without following external links.
 */
public final class SimulationPackageSessions {

	private static final String METADATA = "player-session.properties";
	private static final String LOCK = "player-session.lock";

	public record Session(Path content, String id, String version, Instant created, String source,
			boolean running) {}

	/**
	 * Holds the channel and exclusive lock on a session's lock file; `close` releases the lock and
	 * closes the channel even if the release fails.
	 */
	public static final class Lease implements AutoCloseable {

		private final FileChannel channel;
		private final FileLock lock;

		private Lease(final FileChannel channel, final FileLock lock) {
			this.channel = channel;
			this.lock = lock;
		}

		@Override
		public void close() throws IOException {
			try {
				lock.release();
			} finally {
				channel.close();
			}
		}
	}

	private SimulationPackageSessions() {}

	public static Path directory() {
		return Path.of(System.getProperty("user.home"), ".gama", "package-sessions");
	}

	static void register(final Path session, final Path source, final SimulationPackageManifest manifest)
			throws IOException {
		final Properties properties = new Properties();
		// `read` rejects any metadata whose format is not "1".
		properties.setProperty("format", "1");
		properties.setProperty("id", manifest.id());
		properties.setProperty("version", manifest.version());
		properties.setProperty("created", Instant.now().toString());
		properties.setProperty("source", source.toAbsolutePath().normalize().toString());
		write(session, properties);
	}

	static void recordProcess(final Path session, final ProcessHandle process) throws IOException {
		// `read` validates the existing file, so this fails unless `register` has already written
		// the session metadata.
		final Properties properties = read(session);
		properties.setProperty("pid", Long.toString(process.pid()));
		// The start instant is kept so that `isRunning` can tell this player from a later process
		// that reuses the same pid; if the platform cannot report it, recording fails.
		properties.setProperty("started", process.info().startInstant().orElseThrow(() -> new IOException(
				"Unable to identify the player process start time")).toString());
		write(session, properties);
	}

	/** Takes the session's exclusive lock; fails if it is already held. */
	public static Lease acquire(final Path session) throws IOException {
		// With `NOFOLLOW_LINKS`, a symbolic link at the lock path is not followed when the file is
		// opened or created.
		final FileChannel channel = FileChannel.open(session.resolve(LOCK), StandardOpenOption.CREATE,
				StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
		try {
			final FileLock lock;
			try {
				// `tryLock` returns null when another process holds the lock and throws
				// `OverlappingFileLockException` when this JVM already does; both are reported as
				// the session being in use.
				lock = channel.tryLock();
			} catch (final OverlappingFileLockException e) {
				throw new IOException("This simulation session is in use: " + session, e);
			}
			if (lock == null) throw new IOException("This simulation session is in use: " + session);
			return new Lease(channel, lock);
		} catch (IOException | RuntimeException e) {
			try {
				channel.close();
			} catch (final IOException close) {
				e.addSuppressed(close);
			}
			throw e;
		}
	}

	public static List<Session> list(final Path directory) throws IOException {
		// A missing sessions directory yields an empty list rather than an error.
		if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return List.of();
		final ArrayList<Session> sessions = new ArrayList<>();
		try (final Stream<Path> stream = Files.list(directory.toRealPath())) {
			for (final Path path : stream.sorted().toList()) {
				// Skips entries without the prefix, symbolic links, non-directories and
				// directories without metadata. A present but invalid metadata file makes `read`
				// throw and aborts the whole listing.
				if (!path.getFileName().toString().startsWith("gama-package-") || Files.isSymbolicLink(path)
						|| !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
						|| !Files.exists(path.resolve(METADATA), LinkOption.NOFOLLOW_LINKS)) continue;
				final Properties properties = read(path);
				sessions.add(new Session(path, required(properties, "id"), required(properties, "version"),
						date(properties, "created"), required(properties, "source"), isRunning(properties)));
			}
		}
		// Newest first; the stable sort keeps the name order from above for equal creation times.
		return sessions.stream().sorted(Comparator.comparing(Session::created).reversed()).toList();
	}

	public static void delete(final Path directory, final Path requested) throws IOException {
		// Throws if the sessions directory does not exist.
		final Path root = directory.toRealPath();
		final Path target = requested.toAbsolutePath().normalize();
		if (target.getParent() == null)
			throw new IOException("A filesystem root is not a simulation session");
		// Only the parent is resolved to a real path, so a symbolic link named as the session
		// stays visible to the check below instead of being followed. For example,
		// `/home/u/.gama/package-sessions/gama-package-x` passes only if its real parent equals
		// the root.
		final Path candidate =
				target.getParent().toRealPath().resolve(target.getFileName());
		if (!root.equals(candidate.getParent()) || Files.isSymbolicLink(candidate)
				|| !candidate.getFileName().toString().startsWith("gama-package-")) {
			throw new IOException("Only a direct, application-owned playable model session can be removed");
		}
		// Validates the metadata before locking, so a directory that is not a session fails before
		// a lock file is created in it.
		read(candidate);
		try (final Lease ignored = acquire(candidate)) {
			// Metadata is reread under the lock so that a player recorded after the first read is
			// still seen.
			if (isRunning(read(candidate))) throw new IOException("Close the simulation player before removing its session");
			try (final Stream<Path> stream = Files.walk(candidate)) {
				// Reverse path order visits children before their parents, so each directory is
				// already empty when it is deleted. The root and the lock file stay while the
				// lease holds the lock.
				for (final Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
					if (!path.equals(candidate) && !path.equals(candidate.resolve(LOCK))) Files.delete(path);
				}
			}
		}
		// Runs only after the lease is closed, once the lock is released.
		Files.delete(candidate.resolve(LOCK));
		Files.delete(candidate);
	}

	private static boolean isRunning(final Properties properties) throws IOException {
		final String processIdentity = properties.getProperty("pid");
		if (processIdentity == null) return false;
		try {
			final long pid = Long.parseLong(processIdentity);
			// Non-positive pids are rejected as malformed; `NumberFormatException` is an
			// `IllegalArgumentException` and is turned into an `IOException` below.
			if (pid <= 0) throw new NumberFormatException("Invalid process ID");
			final Instant started = date(properties, "started");
			final Optional<ProcessHandle> process = ProcessHandle.of(pid);
			if (process.isEmpty() || !process.get().isAlive()) return false;
			// A live process whose start time differs from the recorded one has reused the pid and
			// counts as not running; if the start time is unavailable, the session is assumed to
			// be running.
			return process.get().info().startInstant().map(started::equals).orElse(true);
		} catch (final IllegalArgumentException e) {
			throw new IOException("Invalid simulation session process identity", e);
		}
	}

	private static Properties read(final Path session) throws IOException {
		final Properties properties = new Properties();
		try (final InputStream input = Files.newInputStream(session.resolve(METADATA), LinkOption.NOFOLLOW_LINKS)) {
			// Reading one byte past the 65,536-byte limit detects oversized metadata without
			// reading the whole file.
			final byte[] bytes = input.readNBytes(65_537);
			if (bytes.length > 65_536)
				throw new IOException("Simulation session metadata is too large: " + session);
			properties.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
		} catch (final IllegalArgumentException e) {
			throw new IOException("Invalid simulation session metadata: " + session, e);
		}
		if (!"1".equals(properties.getProperty("format")))
			throw new IOException("Unknown simulation session format: " + session);
		required(properties, "id");
		required(properties, "version");
		required(properties, "source");
		date(properties, "created");
		return properties;
	}

	private static String required(final Properties properties, final String key) throws IOException {
		final String value = properties.getProperty(key);
		// A blank value is treated the same as a missing one.
		if (value == null || value.isBlank()) throw new IOException("Missing simulation session metadata: " + key);
		return value;
	}

	private static Instant date(final Properties properties, final String key) throws IOException {
		try {
			// Expects the ISO-8601 instant form that `Instant.toString` writes in `register` and
			// `recordProcess`.
			return Instant.parse(required(properties, key));
		} catch (final DateTimeException e) {
			throw new IOException("Invalid simulation session timestamp: " + key, e);
		}
	}

	private static void write(final Path session, final Properties properties) throws IOException {
		// The temporary file sits in the session directory itself, so the move stays on one
		// filesystem. The `finally` removes the temporary file only if the move did not happen.
		final Path temporary = Files.createTempFile(session, ".session-", ".tmp");
		try {
			try (final BufferedWriter writer = Files.newBufferedWriter(temporary)) {
				properties.store(writer, "GAMA player session");
			}
			Files.move(temporary, session.resolve(METADATA), StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}
}
