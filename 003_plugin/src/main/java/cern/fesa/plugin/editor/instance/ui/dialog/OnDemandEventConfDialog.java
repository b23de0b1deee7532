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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Dialog that picks an on-demand event source among those the design schema of the event's class
 * declares.
 */
public class OnDemandEventConfDialog extends TitleAreaDialog {

	private Combo fOnDemandEventSource;

	private String onDemandEventSource;

	private String defaultEventRef;

	private EventInstanceForm form;

	public OnDemandEventConfDialog(EventInstanceForm form, String defaultEventRef) {
		// Keeps the form because the sources are read from it when the dialog area is built.
		super(form.getShell());
		this.form = form;
		this.defaultEventRef = defaultEventRef;
	}

	@Override
	public void create() {
		// super.create builds the dialog area first, so the title and message are set on controls
		// that already exist.
		super.create();
		setTitle(InstanceUtils.FESA_INSTANCE);
		setMessage(Messages.get(Message.ON_DEMAND_EVENT_CONF_DIALOG_TEXT), IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		Label l = new Label(container, SWT.NONE);
		l.setText(Messages.get(Message.ON_DEMAND_EVENT_SOURCE));

		fOnDemandEventSource = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		fOnDemandEventSource.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// None when the schema could not be read (possible for a generic event).
		if (form.getOnDemandEventSources() != null) {
			fOnDemandEventSource.setItems(form.getOnDemandEventSources());
		}
		// The default is shown when it is one of the sources, else the first source.
		fOnDemandEventSource.select(Math.max(fOnDemandEventSource.indexOf(defaultEventRef == null ? "" : defaultEventRef), 0));

		return area;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	private void saveInput() {
		// With no sources, the combo has no selection and this saves an empty string, not null.
		onDemandEventSource = fOnDemandEventSource.getText();
	}

	@Override
	protected void okPressed() {
		// Reads the combo before super.okPressed closes the dialog and disposes it.
		saveInput();
		super.okPressed();
	}

	/**
	 * Returns the chosen on-demand event source, null unless OK was pressed.
	 */
	public String getOnDemandEventSource() {
		return onDemandEventSource;
	}
}
