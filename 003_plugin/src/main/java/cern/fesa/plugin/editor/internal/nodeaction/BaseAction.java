package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQueryAction;
import org.eclipse.wst.xml.core.internal.contentmodel.util.DOMContentBuilder;
import org.eclipse.wst.xml.core.internal.contentmodel.util.DOMContentBuilderImpl;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.eclipse.wst.xml.ui.internal.actions.NodeAction;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the actions that edit the document of a design editor through its node action manager, with
 * helpers that add elements where and as the document's schema wants them.
 */
public abstract class BaseAction extends NodeAction {

	/** The node action manager of the edited document. */
	protected AbstractNodeActionManager manager;

	/**
	 * Creates the action with the given manager (may be set later) and label.
	 */
	public BaseAction(AbstractNodeActionManager manager, String label) {
		// May be null until setManager is called; subclasses use it when they run.
		this.manager = manager;
		setText(label);
	}

	/**
	 * Sets the node action manager of the edited document.
	 */
	public void setManager(AbstractNodeActionManager manager) {
		this.manager = manager;
	}

	/**
	 * Returns the first child element of the parent with the given tag, adding one if there is none.
	 */
	protected Element getOrCreateChildElement(Element parent, String tag) {
		Element child = XmlUtils.getFirstChildElement(parent, tag);
		// An existing child is returned as it is, without adding content to it.
		return child != null ? child : createCompleteElement(parent, tag);
	}

	/**
	 * Adds a new element with the given tag to the parent, with the content its schema requires, at the
	 * first place the schema allows it; without a schema it is appended bare.
	 */
	protected Element createCompleteElement(Element parent, String tag) {
		ModelQuery modelQuery = ModelQueryUtil.getModelQuery(parent.getOwnerDocument());
		// If there is no model query or no declaration for the parent, the schema cannot place the
		// element, so it is appended bare.
		CMElementDeclaration parentDeclaration = modelQuery == null ? null : modelQuery.getCMElementDeclaration(parent);
		if (parentDeclaration != null) {
			List<ModelQueryAction> actions = new ArrayList<>();
			// Only insertions the schema strictly allows are gathered. The first one for the tag
			// decides the content and position.
			modelQuery.getInsertActions(parent, parentDeclaration, -1, ModelQuery.INCLUDE_CHILD_NODES,
					ModelQuery.VALIDITY_STRICT, actions);
			for (ModelQueryAction action : actions) {
				if (action.getCMNode() instanceof CMElementDeclaration && tag.equals(action.getCMNode().getNodeName())) {
					DOMContentBuilder builder = new DOMContentBuilderImpl(parent.getOwnerDocument());
					// Optional children and attributes are left out; only what the schema requires
					// is built.
					builder.setBuildPolicy(DOMContentBuilder.BUILD_ONLY_REQUIRED_CONTENT);
					builder.build(parent, action.getCMNode());
					// Only the first element the builder produced is inserted. Other results are
					// ignored.
					for (Object node : builder.getResult()) {
						if (node instanceof Element) {
							NodeList children = parent.getChildNodes();
							int index = action.getStartIndex();
							// A negative index, or one at or past the end, appends. For example,
							// start index 2 with 2 children gives null, so the element goes last.
							Node before = index >= 0 && index < children.getLength() ? children.item(index) : null;
							return (Element) parent.insertBefore((Element) node, before);
						}
					}
				}
			}
		}
		// Also reached when the schema offers no strict insertion of this tag under the parent.
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
	}

	/**
	 * Removes the element from its parent; nothing happens for null or a detached element.
	 */
	protected void removeElement(Element element) {
		if (element != null && element.getParentNode() != null) {
			element.getParentNode().removeChild(element);
		}
	}
}
