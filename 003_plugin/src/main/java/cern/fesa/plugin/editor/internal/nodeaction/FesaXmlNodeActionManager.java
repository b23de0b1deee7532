package cern.fesa.plugin.editor.internal.nodeaction;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.ui.internal.contentoutline.XMLNodeActionManager;

/**
 * The node action manager of a framework document in its design tree: it edits the document's structured
 * model and fills the tree's context menu with the node actions.
 */
public class FesaXmlNodeActionManager extends XMLNodeActionManager {

	/**
	 * Creates the manager of the given model shown in the given viewer.
	 */
	public FesaXmlNodeActionManager(IStructuredModel model, Viewer viewer) {
		super(model, viewer);
	}
}
