/*
 * Dialog that asks for one timer period as text. The constructor keeps an optional default, which
 * fills the text when the dialog area is built. Pressing OK copies the trimmed text into a field
 * before the dialog closes, and the caller reads it through getPeriod.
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

/**
 * Dialog asking for the period of a timer; the caller checks that it is a number.
 */
public class TimerEventConfDialog extends TitleAreaDialog {

	private Text fPeriod;

	private String period;

	/**
	 * May be null, in which case the text starts empty.
	 */
	private String defaultTimer;

	public TimerEventConfDialog(EventInstanceForm form, String defaultTimer) {
		super(form.getShell());
		this.defaultTimer = defaultTimer;
	}

	@Override
	public void create() {
		super.create();
		setTitle(InstanceUtils.FESA_INSTANCE);
		setMessage(Messages.get(Message.TIMER_EVENT_CONF_DIALOG_TEXT), IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		Label l = new Label(container, SWT.NONE);
		l.setText(Messages.get(Message.PERIOD));

		fPeriod = new Text(container, SWT.SINGLE | SWT.BORDER);
		fPeriod.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// SWT's setText rejects null, so a missing default leaves the text empty.
		if (defaultTimer != null) {
			fPeriod.setText(defaultTimer);
		}

		return area;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	private void saveInput() {
		// Only outer spaces are removed: "  500 " gives "500", and a blank entry gives an empty
		// string.
		period = fPeriod.getText().trim();
	}

	@Override
	protected void okPressed() {
		// Must come before the base call, which closes the dialog and disposes fPeriod.
		saveInput();
		super.okPressed();
	}

	/**
	 * Returns the period as typed, trimmed; null unless OK was pressed.
	 */
	public String getPeriod() {
		return period;
	}
}
