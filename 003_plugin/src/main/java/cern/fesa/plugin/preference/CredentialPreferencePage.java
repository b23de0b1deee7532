/*
 * Workbench preference page that edits a user name, password and email kept in the Equinox secure
 * preferences node "fesa.plugin.ui". createContents reads the three entries into text fields.
 * performOk validates them and checks the user name and password with the repository service for
 * the project root set through setProjectRoot. It then writes all three back, flushes the node and
 * resets the repository connection. The public key constants name those entries.
 */
package cern.fesa.plugin.preference;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Preference page for credential
 * 
 */
public class CredentialPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private static final Logger LOGGER = LoggerFactory.getLogger(CredentialPreferencePage.class);
	
    public static final String USER_NAME = "login";
    public static final String PASSWORD = "password";
    public static final String EMAIL = "email";

    private Text userNameTxt;
    private Text passwordTxt;
    private Text emailTxt;

    /**
     * Passed unchanged to checkCredential in performOk; it stays null unless setProjectRoot is
     * called.
     */
    private File projectRoot;
    
    
    /**
     * @param projectRoot the projectRoot to check for a valid repository
     */
    public void setProjectRoot(File projectRoot) {
        this.projectRoot = projectRoot;
    }

    /**
     * @return the projectRoot to check for a valid repository
     */
    public File getProjectRoot() {
        return projectRoot;
    }

    @Override
	public void init(IWorkbench workbench) {
		setDescription(Messages.get(Message.CREDENTIAL_DESCRIPTION));
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		
		// Create the secure storage
		ISecurePreferences prefs = SecurePreferencesFactory.getDefault().node("fesa.plugin.ui");
		
		
		Label userNameLbl = new Label(container, SWT.NONE);
		userNameLbl.setText("User:");
		
		userNameTxt = new Text(container, SWT.BORDER);
		GridData dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		userNameTxt.setLayoutData(dataLayout);
		userNameTxt.setFocus();
		
		try {
		    // Falls back to the operating-system login from the user.name system property when
		    // nothing is stored. Each read has its own try, so a StorageException on one entry
		    // shows the storage error but still lets the other fields load.
		    String user = prefs.get(USER_NAME, System.getProperty("user.name"));
            userNameTxt.setText(user);
        } catch (StorageException e) {
            setErrorMessage(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR));
        }
		
		
		Label passwordLbl = new Label(container, SWT.NONE);
		passwordLbl.setText("Password:");
		
		passwordTxt = new Text(container, SWT.PASSWORD | SWT.BORDER);
		dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		passwordTxt.setLayoutData(dataLayout);
		
		try {
		    // get returns the decrypted stored password, or an empty field when none was saved.
		    String pass = prefs.get(PASSWORD, "");
		    passwordTxt.setText(pass);
        } catch (StorageException e) {
            setErrorMessage(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR));
        }
		
		
		Label emailLbl = new Label(container, SWT.NONE);
		emailLbl.setText("Email:");
		
		emailTxt = new Text(container, SWT.BORDER);
		dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		emailTxt.setLayoutData(dataLayout);
		emailTxt.setFocus();
		
        try {
            // This fragment is shown only when no email has been saved yet.
            String email = prefs.get(EMAIL, "@institute.example");
            emailTxt.setText(email);
        } catch (StorageException e) {
            setErrorMessage(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR));
        }

		
		return container;
	}


	@Override
	public boolean performOk() {
		ISecurePreferences prefs = SecurePreferencesFactory.getDefault().node("fesa.plugin.ui"); 
		
		String usr = userNameTxt.getText();
        String pwd = passwordTxt.getText();
        String email = emailTxt.getText();
        
		try {
			// An empty field only logs and returns false, which keeps the preference dialog open
			// without writing anything.
			if ((usr == null) || (usr.isEmpty()) || (pwd == null) || (pwd.isEmpty()) || (email == null) || email.isEmpty()) {
			    LOGGER.error("Could not check credentials. Please provide the required data.");
			    return false;
			} else {
				// check for valid repository
			    RepositoryManager repo = ServiceLocator.getService(RepositoryManager.class);
			    // Rejected credentials throw FesaException before any put, so the stored entries
			    // stay unchanged on failure.
			    repo.checkCredential(getProjectRoot(), usr, pwd);
				prefs.put(USER_NAME, usr, false);
				// The third argument true asks secure storage to encrypt the password; user name
				// and email are stored unencrypted.
				prefs.put(PASSWORD, pwd, true);
				prefs.put(EMAIL, email, false);
				// flush persists the node and can throw IOException, which is reported as the same
				// storage error as a StorageException.
				prefs.flush();
				//reset repository connection
				repo.resetConnection();
		        // Clears any error left by an earlier failed attempt before the page is accepted.
		        setErrorMessage(null);
		        return super.performOk();
		    }
		} catch (FesaException e) {
			setErrorMessage(Messages.getError(ErrorMessage.INVALID_CREDENTIAL));
		} catch (StorageException | IOException e) {
            setErrorMessage(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR));
        }
        return false;
	}
	
	
	@Override
	protected void performDefaults() {
	    // Resets only the widgets; secure storage changes only if performOk runs afterwards. The
	    // email default here is empty, unlike the fragment shown when loading.
	    userNameTxt.setText(System.getProperty("user.name"));
		passwordTxt.setText("");
		emailTxt.setText("");
	}
}
