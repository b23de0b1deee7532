package cern.fesa.control.synchronization;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

/**
 * Generates the source code of a class design or deploy unit in its project.
 */
public interface Synchronizer {

	/**
	 * Generates the code of the document in its project: the generated folders are made again, the
	 * user's files are kept. localCompile (the code is built with a local framework) is passed on to
	 * the generators.
	 *
	 * @throws FesaException if the document cannot be read or a generator fails
	 */
	void synchronize(FesaDocument document, boolean localCompile) throws FesaException;
}
