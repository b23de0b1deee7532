package cern.fesa.plugin.editor;

import cern.fesa.plugin.editor.internal.FesaXMLTableTreeViewer;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.editor.internal.toolbar.RtInsertionAction;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer;

/**
 * The editor of class designs (".design"), registered as cern.fesa.plugin.editor.designClassEditor.
 */
public class DesignClassEditor extends FesaEditor {

	/**
	 * Creates the editor with its key-binding context.
	 */
	public DesignClassEditor() {
		contextId = "cern.fesa.plugin.context.designClassEditor";
	}

	/**
	 * Adds the editor's actions, then the design's insertion wizards (property, real-time action) on the
	 * left toolbar.
	 */
	@Override
	protected void addToolBarActions(IDesignViewer viewer) {
		// The shared actions come first, and the design wizards follow them on the toolbar.
		super.addToolBarActions(viewer);
		// The wizards work on the framework's table tree viewer; any other viewer gets none.
		if (viewer instanceof FesaXMLTableTreeViewer) {
			PropertyInsertionAction property = new PropertyInsertionAction();
			property.setViewer((FesaXMLTableTreeViewer) viewer);
			this.editorWizardManager.add(property);
			RtInsertionAction rt = new RtInsertionAction();
			rt.setViewer((FesaXMLTableTreeViewer) viewer);
			this.editorWizardManager.add(rt);
			// The update is forced, so the items added after the toolbar was built show up.
			this.editorWizardManager.update(true);
		}
	}

	/**
	 * Nothing to do: the design tree follows the source text through the document's structured model.
	 */
	@Override
	public void documentAboutToBeChanged(DocumentEvent event) {
	}

	/**
	 * Nothing to do: the design tree follows the source text through the document's structured model.
	 */
	@Override
	public void documentChanged(DocumentEvent event) {
	}
}
