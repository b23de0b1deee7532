package cern.fesa.control.database;

/**
 * The configuration database service: documents are exported to the database of the selected
 * release environment.
 */
public interface DataBaseManager {

	/**
	 * Selects the database the next operations use.
	 */
	void setReleaseDatabase(DatabaseEnvironment database);
}
