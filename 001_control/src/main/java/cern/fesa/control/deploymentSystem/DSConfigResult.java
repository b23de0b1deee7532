package cern.fesa.control.deploymentSystem;

import org.w3c.dom.Document;

/**
 * The outcome of a change to the deployment system's info document: the changed document, to be
 * written back by the caller.
 */
public class DSConfigResult {

	private final Document document;

	/**
	 * Creates the outcome holding the changed document.
	 */
	public DSConfigResult(Document document) {
		// Holds a reference to the document, not a copy. Later changes to it show through.
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}
}
