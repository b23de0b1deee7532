package cern.fesa.plugin.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * A wizard dialog that asks its wizard before moving to the next page and tells it when moving back.
 */
public class WizardDialogWithCallbacks extends WizardDialog {

	private final WizardWithCallbacks callbacks;

	public WizardDialogWithCallbacks(Shell parentShell, IWizard wizard, WizardWithCallbacks callbacks) {
		super(parentShell, wizard);
		this.callbacks = callbacks;
	}

	@Override
	protected void nextPressed() {
		// A false answer keeps the dialog on the current page.
		if (callbacks.onNextPressed(getCurrentPage())) {
			super.nextPressed();
		}
	}

	@Override
	protected void backPressed() {
		// Called first, while getCurrentPage is still the page being left.
		callbacks.onBackPressed(getCurrentPage());
		super.backPressed();
	}

	/**
	 * Returns the dialog's Next button.
	 */
	public Button getNextButton() {
		// Null until the dialog has created its buttons.
		return getButton(IDialogConstants.NEXT_ID);
	}
}
