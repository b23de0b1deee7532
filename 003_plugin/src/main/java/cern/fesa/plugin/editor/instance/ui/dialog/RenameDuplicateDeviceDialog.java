package cern.fesa.plugin.editor.instance.ui.dialog;

import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog asking for the new name of a renamed or duplicated device; the editor checks that it is
 * neither empty nor taken.
 */
public class RenameDuplicateDeviceDialog extends TitleAreaDialog {

	private Text fName;

	private String name;

	private String message;

	/**
	 * @param parent the shell of the editor
	 * @param message the text telling what the name is for
	 */
	public RenameDuplicateDeviceDialog(Shell parent, String message) {
		super(parent);
		this.message = message;
	}

	@Override
	public void create() {
		super.create();
		setTitle(InstanceUtils.FESA_INSTANCE);
		setMessage(message, IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		Label l = new Label(container, SWT.NONE);
		l.setText(Messages.get(Message.DEVICE_NAME));

		// Starts empty: no current name is filled in, even for a rename.
		fName = new Text(container, SWT.SINGLE | SWT.BORDER);
		fName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return area;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	private void saveInput() {
		// A name of only spaces comes back empty, and the editor rejects it.
		name = fName.getText().trim();
	}

	@Override
	protected void okPressed() {
		// Reads the text before super.okPressed closes the dialog and disposes it.
		saveInput();
		super.okPressed();
	}

	/**
	 * Returns the name typed, trimmed; null unless OK was pressed.
	 */
	public String getName() {
		return name;
	}
}
