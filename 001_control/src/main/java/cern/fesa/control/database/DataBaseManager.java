package cern.fesa.control.database;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.util.List;

/**
 * The configuration database service: documents are exported to the database of the selected
 * release environment.
 */
public interface DataBaseManager {

	/**
	 * Selects the database the next operations use.
	 */
	void setReleaseDatabase(DatabaseEnvironment database);

	/**
	 * Exports a class design, a deploy unit or an instance into the selected database. An instance
	 * takes the device IDs the database assigns, which are written into its file.
	 *
	 * @return true if the database stored the document, false if it refused it (the reason is
	 *         logged)
	 * @throws FesaException if the document cannot be read or written, or the database cannot be
	 *             reached
	 */
	boolean export(FesaDocument document) throws FesaException;

	/**
	 * Returns the instantiation units the selected database holds for the deploy unit.
	 *
	 * @throws FesaException if the database cannot be asked
	 */
	List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName) throws FesaException;

	/**
	 * Moves the instance of the server in the selected database to another version of its deploy
	 * unit, with what that version may change in it.
	 *
	 * @throws FesaException if the database refuses the promotion or cannot be reached
	 */
	void promoteInstance(String serverName, String deployUnitVersion, boolean allowUnusedMapping, boolean allowDefaultEvent,
			boolean allowChangeCustomTypes) throws FesaException;
}
