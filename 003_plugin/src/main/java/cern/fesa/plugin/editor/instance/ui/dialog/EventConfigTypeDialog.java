/*
 * Offers every event instance type except GENERIC in a read-only combo and returns the chosen one
 * as an enum after OK. The constructor builds the list of choices, createDialogArea shows it with
 * the first entry selected, and okPressed stores the text that getEventConfigType turns back into
 * an enum.
 */
package cern.fesa.plugin.editor.instance.ui.dialog;

import cern.fesa.model.instance.util.EventInstanceType;
import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.plugin.editor.instance.ui.EventInstanceForm;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class EventConfigTypeDialog extends TitleAreaDialog {

	private Combo combo;
	/**
	 * Sized one less than the enum, leaving room for every value but GENERIC.
	 */
	private String[] typeValues = new String[EventInstanceType.values().length - 1];
	private String type;

	public EventConfigTypeDialog(EventInstanceForm form) {
		super(form.getShell());
		int i = 0;
		// every type except GENERIC can be chosen
		for (EventInstanceType t : EventInstanceType.values())
			if (t != EventInstanceType.GENERIC)
				typeValues[i++] = t.toString();
	}

	@Override
	public void create() {
		super.create();  
		setTitle(InstanceUtils.FESA_INSTANCE);
		setMessage(Messages.get(Message.EVENT_CONFIG_TYPE_DIALOG_TEXT), IMessageProvider.INFORMATION);			
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);
		
		Label l = new Label(container, SWT.NONE);
		l.setText(Messages.get(Message.EVENT_CONFIGURATION_TYPE));
		
		combo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		combo.setItems(typeValues);
		// The first type is preselected, so OK always has a value to return.
		combo.setText(combo.getItem(0));
		
		return area;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
	
	private void saveInput() {
		type = combo.getText();		
	}
	
	@Override
	protected void okPressed() {
		// Read before super.okPressed() closes the dialog and disposes the combo.
		saveInput();
		super.okPressed();
	}

	public EventInstanceType getEventConfigType() {
		// Turns the stored combo text back into the enum; type stays null until OK is pressed.
		return EventInstanceType.getEnum(type);
	}
	
}
