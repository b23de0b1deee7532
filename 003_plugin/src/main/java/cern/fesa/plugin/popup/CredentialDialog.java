/*
 * Modal login dialog that asks for a user name, password and email, prefilled from the constructor
 * defaults. It closes with OK only once all three are non-empty and, when a project root was
 * given, the repository service accepts the user name and password. The constructor stores the
 * defaults, createDialogArea copies them into text fields, and okPressed copies the field text
 * back into the same fields only on success. Callers open the dialog, then read the getters or
 * wasCanceled afterwards. A link in the dialog opens the credential preference page.
 */
package cern.fesa.plugin.popup;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * 
 * Dialog to ask for login and password
 * 
 */
public class CredentialDialog extends TitleAreaDialog {

	/**
	 * These hold the defaults until OK succeeds and the accepted values after it; the getters read
	 * these fields, not the widgets, which are disposed once the dialog closes.
	 */
	private String userName;
	private String password;
	private String email;

	private Text userNameTxt;
	private Text passwordTxt;
	private Text emailTxt;
	/**
	 * Set true only in cancelPressed.
	 */
	private boolean canceled;

	/**
	 * When null, okPressed skips the repository credential check and accepts any three non-empty
	 * values.
	 */
	private File projectRoot;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell ancestor shell
	 * @param projectRoot root used to check the credentials, may be null
	 * @param defaultUser initial user name
	 * @param defaultPassword initial password
	 * @param defaultEmail initial email
	 */
	public CredentialDialog(Shell parentShell, File projectRoot, String defaultUser, String defaultPassword, String defaultEmail) {
		super(parentShell);
		this.projectRoot = projectRoot;
		// Null defaults become empty strings so the setText calls in createDialogArea receive
		// non-null text.
		this.userName = (defaultUser == null) ? "" : defaultUser;  
		this.password = (defaultPassword == null) ? "" : defaultPassword;
		this.email = (defaultEmail == null) ? "" : defaultEmail;
		canceled = false;
	}

	
	@Override
	public void create() {
		// super.create() builds the title area first, and setTitle and setMessage need it to
		// exist.
		super.create();
		setTitle(Messages.get(Message.CREDENTIAL_TITLE));
		setMessage(Messages.get(Message.CREDENTIAL_DESCRIPTION));
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 *            ancestor
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Two columns: each label takes the first cell of a row and its text field the second.
		GridLayout layout = new GridLayout(2, false);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		container.setLayout(layout);

		
		Label userNameLbl = new Label(container, SWT.NONE);
		userNameLbl.setText("User:");
		
		userNameTxt = new Text(container, SWT.BORDER);
		GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		userNameTxt.setText(userName);
		userNameTxt.setLayoutData(dataLayout);
		userNameTxt.setFocus();
		
		Label passwordLbl = new Label(container, SWT.NONE);
		passwordLbl.setText("Password:");

		// SWT.PASSWORD masks the typed characters.
		passwordTxt = new Text(container, SWT.PASSWORD | SWT.BORDER);
		dataLayout = new GridData(SWT.FILL, SWT.CENTER, false, true);
		passwordTxt.setText(password);
		passwordTxt.setLayoutData(dataLayout);
		
		Label emailLbl = new Label(container, SWT.NONE);
		emailLbl.setText("Email:");
		
		emailTxt = new Text(container, SWT.BORDER);
		dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		emailTxt.setText(email);
		emailTxt.setLayoutData(dataLayout);
		emailTxt.setFocus();
		
		
		// As the seventh child of the two-column grid, the link starts a new row in the first
		// column.
		Link link = new Link(container, SWT.NONE);
		dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		link.setText("<a>Repository</a>");
		link.setLayoutData(dataLayout);
		
		link.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Opens the workbench preference dialog showing only the credential page, whose id
				// is passed both as the page to select and as the sole filter entry.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(getShell(), "cern.fesa.plugin.preference.credential", new String[]{"cern.fesa.plugin.preference.credential"}, null);
				dialog.open();			    	
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}
		});
		
		return area;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	// save content of the Text fields because they get disposed
	// as soon as the Dialog closes
	@Override
    protected void okPressed() {
        String usr = userNameTxt.getText();
        String pwd = passwordTxt.getText();
        String email = emailTxt.getText();
        
        // Any empty field keeps the dialog open with an error and leaves the stored values
        // untouched; for example, a blank email fails here even when user and password are filled,
        // before any repository check.
        if ((usr == null) || (usr.isEmpty()) || (pwd == null) || (pwd.isEmpty()) || (email == null) || email.isEmpty()) {
	        setErrorMessage("empty!");
	    } else {
	    	try {
				// check for valid repositories
	    		if (projectRoot != null) {
	    			RepositoryManager repo = ServiceLocator.getService(RepositoryManager.class);
	    			// checkCredential reports rejection by throwing FesaException, caught below;
	    			// the values are copied and the dialog closed only if it returns normally.
	    			repo.checkCredential(projectRoot, usr, pwd);
	    		}
	    		this.userName = usr;
	    		this.password = pwd;
	    		this.email = email;
		        super.okPressed();
			} catch (FesaException e) {
				setErrorMessage(Messages.getError(ErrorMessage.INVALID_CREDENTIAL));
			}
	    }
    }

    @Override
    protected void cancelPressed() {
        // Recorded before super.cancelPressed closes the dialog, so callers can tell cancel from
        // OK afterwards.
        this.canceled = true;
        super.cancelPressed();
    }

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent button bar composite
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK_ID routes this Login button to okPressed, and true makes it the default button, so
		// Enter triggers the credential check.
		createButton(parent, IDialogConstants.OK_ID, "Login", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * @return the user name
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}


	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	
	/**
	 * @return true if canceled
	 */
    public boolean wasCanceled() {
        return canceled;
    }

}
