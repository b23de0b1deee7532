package cern.fesa.plugin.editor;

import org.eclipse.jface.text.DocumentEvent;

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
