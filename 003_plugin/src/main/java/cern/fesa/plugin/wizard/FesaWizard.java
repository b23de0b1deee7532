package cern.fesa.plugin.wizard;

import cern.fesa.plugin.core.UIPreferences;

import org.eclipse.jface.wizard.Wizard;

/**
 * Base of the plug-in's wizards: their pages show the plug-in's image.
 */
public abstract class FesaWizard extends Wizard {

	protected FesaWizard() {
		// Every page that sets no image of its own shows this one.
		setDefaultPageImageDescriptor(UIPreferences.FESA);
	}
}
