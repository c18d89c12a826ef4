/*
 * Stand-in for the host platform's syntax model (no registry serves it): the base of the elements that the
 * stand-in GamlReader yields, an EMF EObject whose eContainer() and eAllContents() follow the parsed tree.
 */
package gaml.compiler.gaml;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public class Element extends MinimalEObjectImpl.Container {

	private final EList<EObject> children = new BasicEList<>();
	Element parent;
	int line;

	<T extends Element> T add(final T child) {
		child.parent = this;
		children.add(child);
		return child;
	}

	public int getLine() {
		return line;
	}

	@Override
	public EList<EObject> eContents() {
		return ECollections.unmodifiableEList(children);
	}

	@Override
	public EObject eContainer() {
		return parent;
	}
}
