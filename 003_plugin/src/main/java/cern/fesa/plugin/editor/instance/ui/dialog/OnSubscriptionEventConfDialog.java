/*
 * Dialog that collects three trimmed strings for an on-subscription event. The constructor only
 * keeps the defaults. The widgets exist only once the dialog is created, and title and message are
 * set after that. When OK is pressed, the texts are copied into plain fields before the dialog
 * closes, and the caller reads them through the getters.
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
 * Dialog asking for the device, context and property an on-subscription event subscribes to, each
 * optionally filled in beforehand.
 */
public class OnSubscriptionEventConfDialog extends TitleAreaDialog {

	private Text fDevice;
	private Text fContext;
	private Text fProperty;

	/**
	 * Filled only by saveInput; all three stay null when the dialog is cancelled.
	 */
	private String device;
	private String context;
	private String property;

	/**
	 * Any of these may be null, in which case its text starts empty.
	 */
	private String defaultDevice;
	private String defaultContext;
	private String defaultProperty;

	public OnSubscriptionEventConfDialog(EventInstanceForm form, String defaultDevice, String defaultContext, String defaultProperty) {
		super(form.getShell());
		this.defaultDevice = defaultDevice;
		this.defaultContext = defaultContext;
		this.defaultProperty = defaultProperty;
	}

	@Override
	public void create() {
		// The base class builds the title area here, so the title and message can only be set
		// afterwards.
		super.create();
		setTitle(InstanceUtils.FESA_INSTANCE);
		setMessage(Messages.get(Message.ON_SUBSCRIPTION_EVENT_CONF_DIALOG_TEXT), IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		fDevice = createText(container, Message.DEVICE_NAME, defaultDevice);
		fContext = createText(container, Message.CONTEXT, defaultContext);
		fProperty = createText(container, Message.PROPERTY, defaultProperty);

		return area;
	}

	/**
	 * Each call adds a label and a text to the two-column grid, so every pair fills one row in the
	 * order called.
	 */
	private static Text createText(Composite container, Message label, String value) {
		Label l = new Label(container, SWT.NONE);
		l.setText(Messages.get(label));
		Text text = new Text(container, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// SWT's setText rejects null, hence the check.
		if (value != null) {
			text.setText(value);
		}
		return text;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	private void saveInput() {
		// Trimmed like the forwarding event's names; the caller checks device and property.
		device = fDevice.getText().trim();
		context = fContext.getText().trim();
		property = fProperty.getText().trim();
	}

	@Override
	protected void okPressed() {
		// Must run before the base call, which closes the dialog and disposes the text widgets.
		saveInput();
		super.okPressed();
	}

	/**
	 * Trimmed device name, possibly empty; null unless OK was pressed.
	 */
	public String getDevice() {
		return device;
	}

	public String getContext() {
		return context;
	}

	public String getProperty() {
		return property;
	}
}
