package cern.fesa.plugin.wizard;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Button;

/**
 * A wizard that decides itself how its dialog moves between its pages (see {@link WizardDialogWithCallbacks}).
 */
public interface WizardWithCallbacks {

	/**
	 * Called when Next is pressed on the given page; the dialog moves on only if this returns true.
	 */
	boolean onNextPressed(IWizardPage currentPage);

	/**
	 * Called when Back is pressed on the given page, before the dialog moves back.
	 */
	void onBackPressed(IWizardPage currentPage);

	/**
	 * Returns the Next button of the wizard's dialog.
	 */
	Button getNextButton();
}
