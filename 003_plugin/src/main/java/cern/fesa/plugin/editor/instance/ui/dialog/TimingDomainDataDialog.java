package cern.fesa.plugin.editor.instance.ui.dialog;

import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.plugin.editor.instance.ui.ClassInstanceForm;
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
 * Dialog that picks the timing domain of new timing-domain data of a class among the domains it
 * has no data for yet.
 */
public class TimingDomainDataDialog extends TitleAreaDialog {

	private Combo fTimingDomain;

	private String timingDomain;

	private String[] possibleTimingDomains;

	/**
	 * The domains are shown as given and in the given order. The array must not be null, since
	 * setItems rejects null.
	 */
	public TimingDomainDataDialog(ClassInstanceForm form, String[] possibleTimingDomains) {
		super(form.getShell());
		this.possibleTimingDomains = possibleTimingDomains;
	}

	@Override
	public void create() {
		super.create();
		setTitle(InstanceUtils.FESA_INSTANCE);
		setMessage(Messages.get(Message.TIMING_DOMAIN_DATA_DIALOG_TEXT), IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		Label l = new Label(container, SWT.NONE);
		l.setText(Messages.get(Message.TIMING_DOMAIN));

		fTimingDomain = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		fTimingDomain.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The caller opens the dialog only when a domain is left, so the first one is selected.
		fTimingDomain.setItems(possibleTimingDomains);
		fTimingDomain.select(0);

		return area;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	private void saveInput() {
		// The first domain is preselected and the combo is read-only, so this is always one of the
		// given domains.
		timingDomain = fTimingDomain.getText();
	}

	@Override
	protected void okPressed() {
		// Reads the combo before super.okPressed closes the dialog and disposes it.
		saveInput();
		super.okPressed();
	}

	/**
	 * Returns the chosen timing domain, null unless OK was pressed.
	 */
	public String getTimingDomain() {
		return timingDomain;
	}
}
