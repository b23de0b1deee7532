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
 * Dialog that picks a timing event among those the instance schema of the form's editor lists.
 */
public class TimingEventConfDialog extends TitleAreaDialog {

	private Combo fTimingEvent;

	private String timingEvent;

	private String defaultTimingEvent;

	/**
	 * Keeps the form because the events are read from it when the dialog area is built.
	 */
	private EventInstanceForm form;

	public TimingEventConfDialog(EventInstanceForm form, String defaultTimingEvent) {
		super(form.getShell());
		this.form = form;
		this.defaultTimingEvent = defaultTimingEvent;
	}

	@Override
	public void create() {
		super.create();
		setTitle(InstanceUtils.FESA_INSTANCE);
		setMessage(Messages.get(Message.TIMING_EVENT_CONF_DIALOG_TEXT), IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		Label l = new Label(container, SWT.NONE);
		l.setText(Messages.get(Message.TIMING_EVENT));

		fTimingEvent = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		fTimingEvent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// None when the schema could not be read (possible for a generic event).
		if (form.getHwEvents() != null) {
			// A default that is not among the events gives indexOf -1, which the selection below
			// raises to 0.
			fTimingEvent.setItems(form.getHwEvents());
		}
		// The default is shown when it is one of the events, else the first event.
		fTimingEvent.select(Math.max(fTimingEvent.indexOf(defaultTimingEvent == null ? "" : defaultTimingEvent), 0));

		return area;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	private void saveInput() {
		// With no events listed, the combo has no selection and this saves an empty string, not
		// null.
		timingEvent = fTimingEvent.getText();
	}

	@Override
	protected void okPressed() {
		// Reads the combo before super.okPressed closes the dialog and disposes it.
		saveInput();
		super.okPressed();
	}

	/**
	 * Returns the chosen timing event, null unless OK was pressed.
	 */
	public String getTimingEvent() {
		return timingEvent;
	}
}
