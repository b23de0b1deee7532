package cern.fesa.plugin.resource;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.AbstractCredentialProvider;

/**
 * Stands in for CredentialProviderImpl in the service context of the tests, whose JVM has no secure
 * storage (it needs the OSGi framework): the user of the JVM, with no password or e-mail.
 */
public class FixedCredentialProvider extends AbstractCredentialProvider {

	/**
	 * Takes and ignores the manager; no answer below depends on it.
	 */
	public void setRepositoryManager(RepositoryManager repositoryManager) {
	}

	@Override
	public String getUserName() {
		// The account running the test JVM.
		return System.getProperty("user.name");
	}

	@Override
	public String getPassword() {
		return "";
	}

	@Override
	public String getEmail() {
		return "";
	}
}
