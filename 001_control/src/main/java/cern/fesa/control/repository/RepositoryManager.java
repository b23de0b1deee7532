package cern.fesa.control.repository;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;

import java.io.File;
import java.util.List;

/**
 * The repository service: it shares the class and deploy-unit projects into the repository of their
 * kind and keeps their working copies (add, commit, ignore settings). Every project is known by its
 * root folder, whose name is the project's name.
 */
public interface RepositoryManager {

	/**
	 * Connects to the repositories of both project kinds.
	 *
	 * @throws FesaException if one of them cannot be reached
	 */
	void connect() throws FesaException;

	/**
	 * Drops the connection, so the next call connects anew (for example with new credentials).
	 */
	void resetConnection();

	/**
	 * Checks that the given credentials give access to the repository of the project (its remote),
	 * or to the repositories of both kinds when the project root is null or not a working copy.
	 *
	 * @throws FesaException if access is refused or the repository cannot be reached
	 */
	void checkCredential(File projectRoot, String user, String password) throws FesaException;

	/**
	 * Tells whether a project of the given name and kind exists in the repository.
	 *
	 * @throws FesaException if the repository cannot be reached
	 */
	boolean doesProjectExist(File projectRoot, String name, ProjectType type) throws FesaException;

	/**
	 * Tells whether the project is a working copy of the repository.
	 */
	boolean isProjectWorkingCopy(File projectRoot);

	/**
	 * Makes the project a working copy of the repository of its kind. A new project must not exist
	 * in the repository yet: it is imported into it at once. An existing project is connected to
	 * the repository, taking over the history the repository has of it; its files are then committed
	 * by the user.
	 *
	 * @throws FesaException if the project cannot be shared
	 */
	void shareProject(File projectRoot, ProjectType type, boolean newProject) throws FesaException;

	/**
	 * Returns the default ignore settings, one pattern a line.
	 */
	String getDefaultIgnoreSettings();

	/**
	 * Makes the project's working copy ignore the given patterns (one a line), besides those it
	 * ignores already.
	 *
	 * @throws FesaException if the settings cannot be written
	 */
	void configureIgnore(File projectRoot, String ignoreSettings) throws FesaException;

	/**
	 * Makes the project's working copy ignore the default patterns.
	 *
	 * @throws FesaException if the settings cannot be written
	 */
	void configureIgnore(File projectRoot) throws FesaException;

	/**
	 * Tells whether the project's working copy ignores all the default patterns.
	 *
	 * @throws FesaException if the settings cannot be read
	 */
	boolean isIgnoreConfigured(File projectRoot) throws FesaException;

	/**
	 * Adds the given files (absolute, or relative to the project root) to the next commit of the
	 * working copy holding each, the project's for a file in no other. Files that do not exist are
	 * left out.
	 *
	 * @throws FesaException if the project is not a working copy or the files cannot be added
	 */
	void add(File projectRoot, File[] files) throws FesaException;

	/**
	 * Returns the files of the project's working copy that are not committed: new, changed, added
	 * or removed (ignored files are not counted).
	 *
	 * @throws FesaException if the project is not a working copy or its state cannot be read
	 */
	List<File> getUncommittedFiles(File projectRoot) throws FesaException;

	/**
	 * Commits what is added under the target folder of a working copy with the given message, and
	 * pushes the commit to the repository if asked to.
	 *
	 * @throws FesaException if the commit or the push fails
	 */
	void commit(File projectRoot, File target, String message, boolean push) throws FesaException;
}
