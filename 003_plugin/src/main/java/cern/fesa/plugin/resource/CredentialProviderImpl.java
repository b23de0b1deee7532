/*
 * Supplies user name, password and email from Eclipse secure storage, prompting the user through a
 * dialog when a stored value is missing or empty. Each getter reads its key from the
 * "fesa.plugin.ui" node; on an empty result it calls askCredentials, which shows the dialog on the
 * UI thread, writes all three values back, flushes the node and resets the repository connection.
 * The getter then rereads its key. The repository manager must be set before a prompt can
 * complete, since askCredentials uses it after saving.
 */
package cern.fesa.plugin.resource;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.AbstractCredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.CredentialDialog;
import cern.fesa.plugin.popup.ExceptionDialog;
import cern.fesa.plugin.preference.CredentialPreferencePage;

import java.io.File;
import java.io.IOException;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialProviderImpl extends AbstractCredentialProvider {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(CredentialProviderImpl.class);

	private RepositoryManager repositoryManager;

	/**
	 * Secure preferences node shared by all three getters and askCredentials; if it is null each
	 * getter returns null and no prompt is shown.
	 */
	private ISecurePreferences prefs = null;

	public CredentialProviderImpl() {
		prefs = SecurePreferencesFactory.getDefault()
				.node("fesa.plugin.ui");
	}

	public void setRepositoryManager(final RepositoryManager repositoryManager) {
		this.repositoryManager = repositoryManager;
	}

	@Override
	public String getUserName() throws FesaException {
		String userName = null;
		if (prefs != null) {
			try {
				// When no user name is stored the operating system account name is returned
				// instead, so the prompt runs only if a stored value is empty or that system
				// property is also absent.
				userName = prefs.get(CredentialPreferencePage.USER_NAME,
						System.getProperty("user.name"));

				if (userName == null || userName.isEmpty()) {

					askCredentials();
					// The value is reread from storage rather than taken from the dialog, because
					// askCredentials saves it there; if saving failed, this reread returns the old
					// value.
					userName = prefs.get(CredentialPreferencePage.USER_NAME,
							System.getProperty("user.name"));
				}

			} catch (StorageException e) {
				// Secure storage read failures are wrapped in FesaException with the secure
				// storage error message.
				throw new FesaException(
						Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR), e);
			}
		}

		return userName;
	}

	@Override
	public String getPassword() throws FesaException {
		String password = null;

		if (prefs != null) {
			try {
				// Password and email default to an empty string, so a missing key always leads to
				// the prompt.
				password = prefs.get(CredentialPreferencePage.PASSWORD, "");

				if (password == null || password.isEmpty()) {
					askCredentials();
					password = prefs.get(CredentialPreferencePage.PASSWORD, "");
				}

			} catch (StorageException e) {
				throw new FesaException(
						Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR), e);
			}
		}

		return password;
	}

	@Override
	public String getEmail() throws FesaException {
		String email = null;

		if (prefs != null) {
			try {
				email = prefs.get(CredentialPreferencePage.EMAIL, "");

				if (email == null || email.isEmpty()) {
					askCredentials();
					email = prefs.get(CredentialPreferencePage.EMAIL, "");
				}

			} catch (StorageException e) {
				throw new FesaException(
						Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR), e);
			}
		}

		return email;
	}

	/**
	 * Carries the dialog outcome out of the syncExec runnable, since the anonymous class can only
	 * capture effectively final locals.
	 */
	private class AskCredentialsResult {

		private boolean canceled;
		private String username, password, email;

		public boolean isCanceled() {
			return canceled;
		}

		public void setCanceled(boolean canceled) {
			this.canceled = canceled;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}
	}

	private void askCredentials() throws FesaException {

		if (prefs != null) {
			try {
				// Current stored values prefill the dialog, so the user edits them rather than
				// retyping all three.
				String userName = prefs.get(CredentialPreferencePage.USER_NAME,
						System.getProperty("user.name"));
				String password = prefs.get(CredentialPreferencePage.PASSWORD, "");
				String email = prefs.get(CredentialPreferencePage.EMAIL, "");

				File projectRoot = null;
				final String finalUserName = userName;
				final String finalPassword = password;
				final String finalEmail = email;
				final AskCredentialsResult result = new AskCredentialsResult();

				// syncExec runs the dialog on the SWT UI thread and blocks the calling thread
				// until it returns, so result is filled before it is read below; this lets the
				// getters be called from non-UI threads.
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						CredentialDialog dialog = new CredentialDialog(Display
								.getDefault().getActiveShell(), projectRoot,
								finalUserName, finalPassword, finalEmail);

						dialog.open();

						result.setCanceled(dialog.wasCanceled());
						result.setUsername(dialog.getUserName());
						result.setPassword(dialog.getPassword());
						result.setEmail(dialog.getEmail());

					}
				});

				// A cancel aborts with an exception before anything is written to storage.
				if (result.isCanceled()) {
					throw new FesaException("Credentials not provided");
				} else {
					userName = result.getUsername();
					password = result.getPassword();
					email = result.getEmail();
				}

				LOGGER.debug("Saving credentials.");

				// Only the password is stored encrypted (third argument true); flush persists the
				// node, and afterwards the repository connection is reset.
				prefs.put(CredentialPreferencePage.USER_NAME, userName, false);
				prefs.put(CredentialPreferencePage.PASSWORD, password, true);
				prefs.put(CredentialPreferencePage.EMAIL, email, false);
				prefs.flush();
				repositoryManager.resetConnection();

			} catch (StorageException | IOException e) {
				// Storage or I/O failures while saving are shown in a dialog instead of being
				// propagated, so the calling getter carries on and rereads whatever is stored.
				ExceptionDialog.openException(e);
			}
		}
	}
}
