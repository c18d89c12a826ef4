/*
 * Keeps SHA-256 fingerprints of the user files in a simulation workspace so edits can be detected,
 * exported or rolled back. initialize records the starting fingerprints and copies every tracked
 * file into a temporary backup directory. hasChanges, save and saveZip compare a fresh snapshot
 * with baseline, and each successful save advances baseline to the state just written. discard
 * restores the backup and resets baseline to the starting state, and releaseOriginals deletes the
 * backup, after which discard fails. Before initialize, baseline is empty, so every tracked file
 * counts as changed.
 */
package gama.export;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Tracks mutable simulation artifacts under the simulation package workspace.
 */
public final class SimulationArtifacts {
	/**
	 * Relative path to hex SHA-256 of the last accepted state, replaced after every successful
	 * save and by discard.
	 */
	private Map<Path, String> baseline = Map.of();
	private Map<Path, String> original = Map.of();
	/**
	 * Temporary directory holding copies of the files in original under the same relative paths;
	 * null after releaseOriginals.
	 */
	private Path originals;
	/**
	 * Non-null marks the object as initialized, so initialize can succeed only once.
	 */
	private Path workspaceRoot;

	public void initialize(final Path workspace) throws IOException {
		if (workspaceRoot != null) {
			throw new IllegalStateException("Simulation artifacts are already initialized");
		}
		// Keeping the real path lets discard match later arguments by equality, even when they
		// reach the workspace through links or relative segments.
		final var realWorkspace = workspace.toRealPath();
		final var files = snapshot(realWorkspace, new NullProgressMonitor());
		final var tempDir = Files.createTempDirectory("gama-player-inputs-");
		try {
			// Only files that snapshot tracks are backed up, so .metadata, .settings, .project,
			// .classpath and non-regular files are never restored by discard.
			for (final var file : files.keySet()) {
				final var copy = tempDir.resolve(file);
				Files.createDirectories(copy.getParent());
				Files.copy(realWorkspace.resolve(file), copy);
			}
		} catch (IOException | RuntimeException failure) {
			try {
				deleteBackup(tempDir);
			} catch (final IOException cleanupError) {
				failure.addSuppressed(cleanupError);
			}
			throw failure;
		}
		workspaceRoot = realWorkspace;
		originals = tempDir;
		baseline = files;
		original = files;
	}

	/**
	 * Returns the workspace to its initialize state. For example, original {a: h1} and current {a:
	 * h2, c: h3} copy a back from the backup and delete c, while files with equal hashes are not
	 * touched.
	 */
	public void discard(final Path workspace) throws IOException {
		if (workspaceRoot == null || !workspace.toRealPath().equals(workspaceRoot) || originals == null)
			throw new IOException("No original inputs are available for this simulation workspace");
		final var current = snapshot(workspaceRoot, new NullProgressMonitor());
		final var paths = new HashSet<>(current.keySet());
		paths.addAll(original.keySet());
		for (final var relative : paths) {
			if (Objects.equals(current.get(relative), original.get(relative)))
				continue;
			final var target = workspaceRoot.resolve(relative);
			// Every directory between the target and the workspace root is checked, so a restore
			// or delete never passes through a symbolic link; files handled earlier in the loop
			// stay restored when this throws.
			for (var parent = target.getParent(); !parent.equals(workspaceRoot); parent = parent.getParent())
				if (Files.exists(parent, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(parent))
					throw new IOException("Cannot discard data through a symbolic link: " + parent);
			if (original.containsKey(relative)) {
				Files.createDirectories(target.getParent());
				Files.copy(originals.resolve(relative), target, StandardCopyOption.REPLACE_EXISTING);
			} else {
				// A path present now but absent at initialize is a new file; only the file is
				// deleted, and directories created for it remain.
				Files.delete(target);
			}
		}
		baseline = original;
	}

	public void releaseOriginals() throws IOException {
		if (originals == null)
			return;
		deleteBackup(originals);
		originals = null;
	}

	/**
	 * Deletes bottom-up: files in visitFile, each directory after its contents; a traversal error
	 * on a directory is rethrown and stops the walk.
	 */
	private static void deleteBackup(final Path path) throws IOException {
		Files.walkFileTree(path, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult postVisitDirectory(final Path directory, final IOException failure)
					throws IOException {
				if (failure != null)
					throw failure;
				Files.delete(directory);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes)
					throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Maps each tracked regular file's workspace-relative path to its lowercase hex SHA-256 and
	 * throws OperationCanceledException once the monitor is canceled.
	 */
	private Map<Path, String> snapshot(final Path workspace, final IProgressMonitor monitor) throws IOException {
		final Map<Path, String> files = new HashMap<>();
		Files.walkFileTree(workspace, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(final Path path, final BasicFileAttributes attributes) {
				if (monitor.isCanceled())
					throw new OperationCanceledException();
				final var name = path.getFileName().toString();
				// The root itself is never skipped, even if it is named .metadata or .settings;
				// only nested directories with those names are pruned.
				return (!path.equals(workspace) && (name.equals(".metadata") || name.equals(".settings")))
						? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(final Path path, final BasicFileAttributes attributes)
					throws IOException {
				if (monitor.isCanceled())
					throw new OperationCanceledException();
				final var name = path.getFileName().toString();
				// walkFileTree does not follow links by default, so symbolic links fail
				// isRegularFile here and are not fingerprinted.
				if (!attributes.isRegularFile() || name.equals(".project") || name.equals(".classpath"))
					return FileVisitResult.CONTINUE;
				try {
					final var digest = MessageDigest.getInstance("SHA-256");
					try (final var input = new DigestInputStream(Files.newInputStream(path), digest)) {
						final var buffer = new byte[8192];
						// The stream is read only to feed the digest, and cancellation is checked
						// once per 8192-byte chunk.
						while (input.read(buffer) != -1) {
							if (monitor.isCanceled())
								throw new OperationCanceledException();
						}
					}
					files.put(workspace.relativize(path), HexFormat.of().formatHex(digest.digest()));
				} catch (final NoSuchAlgorithmException e) {
					throw new IllegalStateException("SHA-256 is unavailable", e);
				}
				return FileVisitResult.CONTINUE;
			}
		});
		return files;
	}

	public boolean hasChanges(final Path workspace) throws IOException {
		return !snapshot(workspace, new NullProgressMonitor()).equals(baseline);
	}

	/**
	 * Copies changed files into a destination directory and returns whether anything was copied.
	 * For example, baseline {a: h1, b: h2} and current {a: h1, b: h3, c: h4} copy b and c, return
	 * true, and make the current map the baseline; files deleted since the baseline leave no trace
	 * in the output.
	 */
	public boolean save(final Path workspace, final Path destination, final IProgressMonitor monitor)
			throws IOException {
		final var realWorkspace = workspace.toRealPath();
		final var target = destination.toAbsolutePath().normalize();
		// The lexical check before createDirectories keeps directories from being created inside
		// the workspace, and the real-path check after it catches a destination that resolves
		// there through a link.
		if (target.startsWith(realWorkspace))
			throw new IOException("The destination must be outside the simulation workspace");
		Files.createDirectories(target);
		if (target.toRealPath().startsWith(realWorkspace))
			throw new IOException("The destination must be outside the simulation workspace");
		var changed = false;
		monitor.beginTask("Saving simulation artifacts", IProgressMonitor.UNKNOWN);
		try {
			final var files = snapshot(realWorkspace, monitor);
			for (final var entry : files.entrySet()) {
				if (monitor.isCanceled())
					throw new OperationCanceledException();
				if (entry.getValue().equals(baseline.get(entry.getKey())))
					continue;
				final var copy = target.resolve(entry.getKey());
				Files.createDirectories(copy.getParent());
				Files.copy(realWorkspace.resolve(entry.getKey()), copy, StandardCopyOption.REPLACE_EXISTING);
				monitor.worked(1);
				changed = true;
			}
			baseline = files;
			return changed;
		} finally {
			monitor.done();
		}
	}

	/**
	 * Writes the changed files into a temporary zip and then moves it over the destination, so an
	 * existing file is replaced only by a complete archive.
	 */
	public void saveZip(final Path workspace, final Path destination, final IProgressMonitor monitor)
			throws IOException {
		final var realWorkspace = workspace.toRealPath();
		final var target = destination.toAbsolutePath().normalize();
		if (target.getParent() == null)
			throw new IOException("Choose a destination file");
		final var targetParent = target.getParent().toRealPath();
		if (targetParent.startsWith(realWorkspace)
				|| Files.exists(target) && target.toRealPath().startsWith(realWorkspace))
			throw new IOException("The destination must be outside the simulation workspace");
		// Creating the temporary file in the target's own directory keeps both on one file store,
		// which ATOMIC_MOVE needs.
		final var temporary = Files.createTempFile(targetParent, ".gama-data-", ".zip");
		monitor.beginTask("Saving experiment data", IProgressMonitor.UNKNOWN);
		try {
			final var files = snapshot(realWorkspace, monitor);
			try (var zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
				final byte[] bytes = new byte[8192];
				for (final var file : files.entrySet()) {
					if (monitor.isCanceled())
						throw new OperationCanceledException();
					if (file.getValue().equals(baseline.get(file.getKey())))
						continue;
					// Entry names use forward slashes, as the zip format expects, even where the
					// platform separator is a backslash.
					zip.putNextEntry(new ZipEntry(file.getKey().toString().replace('\\', '/')));
					try (final var input = Files.newInputStream(realWorkspace.resolve(file.getKey()))) {
						for (int read; (read = input.read(bytes)) != -1;) {
							if (monitor.isCanceled())
								throw new OperationCanceledException();
							zip.write(bytes, 0, read);
						}
					}
					zip.closeEntry();
					monitor.worked(1);
				}
			}
			if (monitor.isCanceled())
				throw new OperationCanceledException();
			Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			baseline = files;
		} finally {
			try {
				// After a successful move this finds nothing to delete; after a failure or
				// cancellation it removes the partial archive.
				Files.deleteIfExists(temporary);
			} finally {
				monitor.done();
			}
		}
	}
}
