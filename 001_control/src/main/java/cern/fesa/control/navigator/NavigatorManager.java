package cern.fesa.control.navigator;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;

/**
 * The navigator service: it prepares what the explorer needs to show the devices of an instance
 * file, and launches the explorer on it.
 */
public interface NavigatorManager {

	/**
	 * Prepares the explorer's input for the given instance file and returns it.
	 *
	 * @throws FesaException if the input cannot be written
	 */
	File prepare(FesaDocument instanceDoc) throws FesaException;

	/**
	 * Launches the explorer on the input prepared for the given instance file.
	 *
	 * @throws FesaException if nothing was prepared or the explorer cannot be started
	 */
	void launch(FesaDocument instanceDoc) throws FesaException;
}
