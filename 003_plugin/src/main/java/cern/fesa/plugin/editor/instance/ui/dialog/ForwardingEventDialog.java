/*
 * Asks for a class name and an event configuration name in two text boxes, each optionally
 * prefilled with a default. When OK is pressed the entered values are trimmed and stored, and the
 * getters return them afterward. The text widgets themselves are also exposed, so callers can work
 * with them while the dialog is open.
 */
package cern.fesa.plugin.editor.instance.ui.dialog;

import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.plugin.editor.instance.ui.EventInstanceForm;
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
import org.eclipse.swt.widgets.Text;

public class ForwardingEventDialog extends TitleAreaDialog {

	/**
	 * Trimmed results, null until OK is pressed.
	 */
	private String className;
	private Text fClassName;

	private String eventConfigName;
	private Text fEventConfigName;

	/**
	 * Optional starting texts; null leaves the box empty.
	 */
	private String defaultClass;
	private String defaultEventConfig;

	public ForwardingEventDialog(EventInstanceForm form) {
		this(form, null, null);
	}

	public ForwardingEventDialog(EventInstanceForm form, String defaultClassName, String defaultEventConfigName) {
		super(form.getShell());
		defaultClass = defaultClassName;
		defaultEventConfig = defaultEventConfigName;
	}

	/**
	 * Returns null until the dialog area has been created.
	 */
	public Text getClassNameControl() {
		return fClassName;
	}

	public Text getEventConfigNameControl() {
		return fEventConfigName;
	}

	@Override
	public void create() {
		super.create();  
		setTitle(InstanceUtils.FESA_INSTANCE);
		setMessage(Messages.get(Message.FORWARDING_EVENT_DIALOG_TEXT), IMessageProvider.INFORMATION);			
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		Label l = new Label(container, SWT.NONE);
		l.setText(Messages.get(Message.CLASS));

		fClassName = new Text(container, SWT.SINGLE | SWT.BORDER);
		fClassName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (defaultClass != null) {
			fClassName.setText(defaultClass);
		}

		l = new Label(container, SWT.NONE);
		l.setText(Messages.get(Message.EVENT_CONFIGURATION));

		fEventConfigName = new Text(container, SWT.SINGLE | SWT.BORDER);
		fEventConfigName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (defaultEventConfig != null) {
			fEventConfigName.setText(defaultEventConfig);
		}

		return area;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	private void saveInput() {
		// Leading and trailing blanks are dropped, so "  Foo " is returned as "Foo".
		className = fClassName.getText().trim();
		eventConfigName = fEventConfigName.getText().trim();
	}

	@Override
	protected void okPressed() {
		// Values are read before super.okPressed() closes the dialog and disposes the text
		// widgets.
		saveInput();
		super.okPressed();
	}

	public String getClassName() {
		return className;
	}

	public String getEventConfigName() {
		return eventConfigName;
	}

}
