package gama.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Identifies startup documents delivered to a platform-managed player. */
public final class PackageDocuments {

	public static final String PENDING_DOCUMENTS = "gama.pendingStartupDocuments";
	public static final String ARGUMENTS_CONSUMED = "gama.startupArgumentsConsumed";
	private static final Set<String> VALUE_OPTIONS = Set.of("-data", "-configuration", "-install", "-application",
			"-product", "-vm", "-name", "--launcher.defaultAction", "--launcher.library", "--launcher.ini");

	private PackageDocuments() {}

	/** Returns whether the path names a package file (with the {@code .gamx} extension). */
	public static boolean isPackage(final String path) {
		// The extension check ignores case. Null is not a package.
		return path != null && path.toLowerCase(Locale.ROOT).endsWith(SimulationPackage.EXTENSION);
	}

	/** Returns only operands of the platform document-open protocol, not arbitrary application arguments. */
	public static List<String> fromArguments(final String[] arguments) {
		final var documents = new ArrayList<String>();
		var afterProtocol = false;
		for (int i = 0; i < arguments.length; i++) {
			final var argument = arguments[i];
			// Everything after -vmargs is JVM options and never a document.
			if (argument.equals("-vmargs")) break;
			// After a protocol marker every argument is a document, including ones starting with
			// "-".
			if (argument.equals("--") || argument.equals("-openFile")
					|| argument.equals("--launcher.openFile")) {
				afterProtocol = true;
				continue;
			}
			// Framework options consume a following operand; skip that value so it is not taken for a document.
			if (!afterProtocol && VALUE_OPTIONS.contains(argument)) {
				if (i + 1 < arguments.length) i++;
				continue;
			}
			// Before a marker, only non-option arguments count: {"-data", "/ws", "m.gamx",
			// "-clean"} yields ["m.gamx"].
			if (afterProtocol || !argument.startsWith("-")) documents.add(argument);
		}
		return List.copyOf(documents);
	}

	/** Returns whether the list is non-empty and contains only package files. */
	public static boolean packagesOnly(final List<String> documents) {
		// An empty list is false, so no documents never means packages only.
		return !documents.isEmpty() && documents.stream().allMatch(PackageDocuments::isPackage);
	}

	/** Returns whether startup should wait for platform-delivered documents: only when no document was given explicitly. */
	static boolean shouldWaitForNativeDocuments(final boolean isMac, final List<String> explicitDocuments) {
		return isMac && explicitDocuments.isEmpty();
	}
}
