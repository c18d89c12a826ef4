package gama.export;

import gama.api.gaml.GAML;

import gaml.compiler.gaml.Access;
import gaml.compiler.gaml.BinaryOperator;
import gaml.compiler.gaml.Facet;
import gaml.compiler.gaml.If;
import gaml.compiler.gaml.Import;
import gaml.compiler.gaml.Statement;
import gaml.compiler.gaml.StringLiteral;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/**
 * Finds static input and output-only file references in a GAML syntax model. Only string literals are inspected; no
 * model expression is evaluated.
 */
final class ModelDataPaths {

	private ModelDataPaths() {}

	/**
	 * Returns an empty set for a null model. A literal counts as an output only when it is the
	 * destination of a save and the same path appears in no other literal.
	 */
	static Set<Path> outputOnly(final EObject model, final Path modelRoot) {
		final Set<Path> outputs = new HashSet<>();
		final Set<Path> aliased = new HashSet<>();
		if (model == null) return outputs;
		for (final TreeIterator<EObject> iterator = model.eAllContents(); iterator.hasNext();) {
			final EObject object = iterator.next();
			if (!(object instanceof StringLiteral literal) || literal.getOp() == null) continue;
			final Path target;
			try {
				// Backslashes become forward slashes so Windows-style separators resolve alike
				// everywhere. Normalizing removes "." and ".." so that "data/../out.csv" and
				// "out.csv" compare equal. Strings that are not valid paths are skipped.
				target = modelRoot.resolve(literal.getOp().replace('\\', '/')).toAbsolutePath().normalize();
			} catch (final InvalidPathException ignored) {
				continue;
			}
			if (isSaveTarget(literal)) outputs.add(target);
			else aliased.add(target);
		}
		// A save destination also referenced elsewhere in the model is treated as an input, not an output.
		outputs.removeAll(aliased);
		// Callers get a set they cannot modify.
		return Set.copyOf(outputs);
	}

	/** Returns inputs written as ordinary strings, excluding save targets and computed path expressions. */
	static Set<Path> staticInputs(final EObject model, final Path modelRoot) {
		final Set<Path> inputs = new HashSet<>();
		if (model == null) return inputs;
		for (final TreeIterator<EObject> iterator = model.eAllContents(); iterator.hasNext();) {
			final EObject object = iterator.next();
			if (!(object instanceof StringLiteral literal) || literal.getOp() == null || isSaveTarget(literal)
					|| isComputed(literal)) continue;
			try {
				inputs.add(modelRoot.resolve(literal.getOp().replace('\\', '/')).toAbsolutePath().normalize());
			} catch (final InvalidPathException ignored) {}
		}
		return inputs;
	}

	/** Finds the first literal reference to a discovered resource and reports its syntactic source line. */
	static int sourceLine(final EObject model, final Path modelRoot, final Path path) {
		for (final TreeIterator<EObject> iterator = model.eAllContents(); iterator.hasNext();) {
			final EObject object = iterator.next();
			if (object instanceof StringLiteral literal && literal.getOp() != null && !isSaveTarget(literal)
					&& !isComputed(literal)) try {
				if (modelRoot.resolve(literal.getOp().replace('\\', '/')).toAbsolutePath().normalize().equals(path))
					return GAML.getSourceLocation(literal).line();
			} catch (final InvalidPathException ignored) {
				// Not a valid path; skip this literal.
			}
		}
		return -1;
	}

	/** Finds the syntactic source line of a declared GAML {@code import} URI. */
	static int importLine(final EObject model, final String importUri) {
		// URI.decode restores escaped characters, so "%20" becomes a space before comparing.
		final String expected = URI.decode(importUri).replace('\\', '/');
		for (final TreeIterator<EObject> iterator = model.eAllContents(); iterator.hasNext();) {
			final EObject object = iterator.next();
			if (!(object instanceof Import declaration) || declaration.getImportURI() == null) continue;
			final String actual = declaration.getImportURI().replace('\\', '/');
			// A suffix match in either direction lets relative and absolute forms match:
			// "lib/a.gaml" matches "/models/lib/a.gaml". The "/" boundary keeps "xa.gaml" from
			// matching "a.gaml".
			if (actual.equals(expected) || actual.endsWith("/" + expected) || expected.endsWith("/" + actual))
				return GAML.getSourceLocation(declaration).line();
		}
		return -1;
	}

	private static boolean isComputed(final StringLiteral literal) {
		final EObject container = literal.eContainer();
		// A literal used with any binary operator except "::", or inside an if or an access, is
		// part of a computed path. Its text alone does not name a file.
		return container instanceof BinaryOperator operator && !"::".equals(operator.getOp()) || container instanceof If
				|| container instanceof Access;
	}

	private static boolean isSaveTarget(final StringLiteral literal) {
		final EObject container = literal.eContainer();
		// The identity check requires the literal to be the whole to: expression of a save
		// statement. A literal nested deeper in that expression is not a save target.
		return container instanceof Facet facet && "to:".equals(facet.getKey()) && facet.getExpr() == literal
				&& facet.eContainer() instanceof Statement statement && "save".equals(statement.getKey());
	}
}
