package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

/**
 * Gives the credentials of the user for the repository and the databases, and tells whether the
 * user is an administrator of the framework.
 */
public interface CredentialProvider {

	/**
	 * Tells whether the user is an administrator.
	 *
	 * @throws FesaException if the user name cannot be had
	 */
	boolean isAdmin() throws FesaException;

	/**
	 * Returns the user name.
	 *
	 * @throws FesaException if it cannot be had
	 */
	String getUserName() throws FesaException;

	/**
	 * Returns the password.
	 *
	 * @throws FesaException if it cannot be had
	 */
	String getPassword() throws FesaException;

	/**
	 * Returns the e-mail address.
	 *
	 * @throws FesaException if it cannot be had
	 */
	String getEmail() throws FesaException;
}
