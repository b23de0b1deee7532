package cern.fesa.control.release;

import cern.fesa.control.database.DatabaseEnvironment;

/**
 * An environment documents are released to ("Development", "Integration", "inUse",
 * "Production"). The current one decides how strict the validation is and which database the
 * export writes to.
 */
public interface ReleaseEnvironment {

	/**
	 * Returns the name of the environment.
	 */
	String getName();

	/**
	 * Returns the configuration database of the environment.
	 */
	DatabaseEnvironment getDatabaseEnvironment();
}
