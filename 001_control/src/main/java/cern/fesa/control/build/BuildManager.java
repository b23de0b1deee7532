package cern.fesa.control.build;

import cern.fesa.model.exception.FesaException;

import java.io.File;

/**
 * The build service: builds the projects' C++ code with make, in parallel jobs.
 */
public interface BuildManager {

	/**
	 * Returns the number of parallel build jobs to use when the user has chosen none.
	 */
	int getDefaultNumberOfThreads();

	/**
	 * Runs make with the given arguments (for example "-j4 CPU=x86_64 all") in the project folder.
	 *
	 * @throws FesaException if make cannot be run or fails
	 */
	void build(File projectDir, String makeArguments) throws FesaException;
}
