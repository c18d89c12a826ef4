package gama.export;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Points the data paths written in a staged model at the places where the data was staged. */
final class GamlExportPaths {

	/** Comments, which stay as they are, and string literals in double or single quotes. */
	private static final Pattern LITERAL =
			Pattern.compile("//[^\\n]*|/\\*(?s:.*?)\\*/|\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)'");

	private GamlExportPaths() {}

	/**
	 * Replaces every literal that names a staged file or folder (a key of paths, absolute and normalized), read as
	 * ModelDataPaths reads it against the source model's folder, by its staged place (the value, relative to the
	 * staging folder) written relative to the staged model's folder. Others stay as written.
	 */
	static String rewrite(final String text, final Path source, final Path staged, final Map<Path, Path> paths) {
		final var sourceFolder = source.toAbsolutePath().normalize().getParent();
		final var stagedFolder = staged.getParent();
		return LITERAL.matcher(text).replaceAll(match -> {
			final var literal = match.group(1) != null ? match.group(1) : match.group(2);
			final var written = Matcher.quoteReplacement(match.group());
			if (literal == null) return written;
			final var path = literal.replace('\\', '/');
			final Path target;
			try {
				target = paths.get(sourceFolder.resolve(path).toAbsolutePath().normalize());
				if (target == null || stagedFolder.resolve(path).normalize().equals(target.normalize())) return written;
			} catch (final InvalidPathException notAPath) {
				return written;
			}
			final var quote = match.group().charAt(0);
			return Matcher.quoteReplacement(quote + stagedFolder.relativize(target).toString().replace('\\', '/')
					+ (path.endsWith("/") ? "/" : "") + quote);
		});
	}
}
