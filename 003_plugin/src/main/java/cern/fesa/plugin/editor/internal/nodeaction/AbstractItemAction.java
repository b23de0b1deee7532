package cern.fesa.plugin.editor.internal.nodeaction;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;

/**
 * Base of the actions the design tree's context menu offers on the selected items.
 */
public abstract class AbstractItemAction extends BaseAction {

	/**
	 * Creates the action with the manager of the edited document and the given label.
	 */
	public AbstractItemAction(AbstractNodeActionManager manager, String label) {
		// The manager may be null here and be set later with setManager.
		super(manager, label);
	}
}
