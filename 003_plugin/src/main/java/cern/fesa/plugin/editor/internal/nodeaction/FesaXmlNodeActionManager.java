package cern.fesa.plugin.editor.internal.nodeaction;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.ui.internal.contentoutline.XMLNodeActionManager;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The node action manager of a framework document in its design tree: it edits the document's structured
 * model and fills the tree's context menu with the node actions, adding the design's own: exposing the
 * selected fields as properties, and inserting references into a selected property.
 */
public class FesaXmlNodeActionManager extends XMLNodeActionManager {

	/**
	 * Fields may sit under any of the three categories. Properties, below, exclude configuration.
	 */
	private static final Set<String> FIELD_CATEGORIES = Set.of("configuration", "setting", "acquisition");

	private static final Set<String> FIELD_CONTAINERS = Set.of("device-data", "global-data");

	private static final Set<String> PROPERTY_CATEGORIES = Set.of("setting", "acquisition");

	private static final Set<String> PROPERTY_CONTAINERS = Set.of("device-interface", "global-interface");

	/**
	 * Creates the manager of the given model shown in the given viewer.
	 */
	public FesaXmlNodeActionManager(IStructuredModel model, Viewer viewer) {
		super(model, viewer);
	}

	/**
	 * Adds the XML actions, then the design's actions that fit the selected nodes.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void contributeActions(IMenuManager menu, List selection) {
		super.contributeActions(menu, selection);
		// Starts false for an empty selection, so exposing is offered only when every selected
		// node is a field.
		boolean fields = !selection.isEmpty();
		for (Object node : selection) {
			fields &= isIn((Node) node, FIELD_CATEGORIES, FIELD_CONTAINERS);
		}
		// References go into exactly one property, so a multiple selection offers none.
		boolean property = selection.size() == 1 && isIn((Node) selection.get(0), PROPERTY_CATEGORIES, PROPERTY_CONTAINERS);
		// One separator before the design actions, and none when neither applies.
		if (fields || property) {
			menu.add(new Separator());
		}
		if (fields) {
			menu.add(new ExposePropertyAction(this, selection));
		}
		if (property) {
			// isIn has checked that the node is an element, which the cast relies on.
			menu.add(new ReferenceInsertionAction(this, (Element) selection.get(0)));
		}
	}

	/**
	 * Tells whether the node is an element below a category element within a container element
	 * (a field in "data/device-data/setting", a property in "interface/global-interface/acquisition"...).
	 */
	private static boolean isIn(Node node, Set<String> categories, Set<String> containers) {
		// The category is the parent and the container the grandparent; for example, a field below
		// device-data/setting.
		Node category = node.getParentNode();
		return node.getNodeType() == Node.ELEMENT_NODE && category != null && categories.contains(category.getNodeName())
				&& category.getParentNode() != null && containers.contains(category.getParentNode().getNodeName());
	}
}
