package cern.fesa.plugin.editor;

import org.eclipse.jface.text.DocumentEvent;

/**
 * The editor of deploy units (".deploy"), registered as cern.fesa.plugin.editor.deployUnitEditor.
 */
public class DeployUnitEditor extends FesaEditor {

	/**
	 * Creates the editor with its key-binding context.
	 */
	public DeployUnitEditor() {
		// Names the key-binding context of this editor, kept in the field the shared editor code
		// holds.
		contextId = "cern.fesa.plugin.context.deployUnitEditor";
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
