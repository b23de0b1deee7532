package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

import java.util.List;

/**
 * The release pre-check service: tells whether documents can be released, and why not.
 */
public interface ReleaseChecker {

	/**
	 * Checks the documents for a release for the given CPUs: adds the problems found to the
	 * problems, and puts the documents in the order of their release into the sorted documents
	 * (replacing what it held). With ignoreFesaDocuments the documents themselves are not validated
	 * (a synchronization has just done so).
	 *
	 * @return true if no problem found is an error
	 */
	boolean isReleasePossible(List<FesaDocument> documents, List<String> cpus, List<ReleaseProblem> problems,
			List<FesaDocument> sortedDocuments, boolean ignoreFesaDocuments);
}
