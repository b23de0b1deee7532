package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.plugin.editor.internal.nodeaction.BaseAction;
import cern.fesa.plugin.editor.internal.nodeaction.FesaXmlNodeActionManager;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;

/**
 * ToolBar action base.
 * 
 */
public abstract class BaseToolBarAction extends BaseAction {

	/** Viewer. */
	protected AbstractTreeViewer viewer;

	/**
	 * Constructor.
	 * 
	 * @param actionLabel action label
	 */
	public BaseToolBarAction(String actionLabel) {
		// No manager is known yet; run() installs one built from the viewer's document before
		// subclasses use it.
		super(null, actionLabel);
	}

	/**
	 * Constructor.
	 * 
	 * @param manager AbstractNodeActionManager
	 * @param actionLabel action label
	 */
	public BaseToolBarAction(AbstractNodeActionManager manager, String actionLabel) {
		super(manager, actionLabel);
	}

	/**
	 * Setter of viewer.
	 * 
	 * @param viewer AbstractTreeViewer
	 */
	public void setViewer(AbstractTreeViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Run action.
	 */
	@Override
	public void run() {
	    // The viewer must be set and hold an IDOMDocument as input, otherwise this cast or the
	    // dereference fails.
	    IDOMDocument iDOMDocument=((IDOMDocument) this.viewer.getInput());
	    // A fresh manager is built on every run, so it always follows the document currently shown
	    // in the viewer.
	    FesaXmlNodeActionManager fesaXmlNodeActionManager= new FesaXmlNodeActionManager(iDOMDocument.getModel(), viewer);
		super.setManager(fesaXmlNodeActionManager);
	}
}
