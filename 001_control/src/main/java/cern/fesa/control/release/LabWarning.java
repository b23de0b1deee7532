package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

/**
 * A warning of the lab's own checks on a document before its release (for example that its version
 * is already in the release database); it does not stop the release.
 */
public class LabWarning extends DefaultReleaseProblem {

	public LabWarning(FesaDocument document, String message) {
		// Always a warning, so on its own it never makes a release impossible.
		super(Level.WARNING, document, message, null);
	}
}
