package cern.fesa.plugin.wizard;

import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * Base of the wizards that work on a list of framework documents.
 */
public abstract class FesaFilesWizard extends FesaWizard {

	/** The documents the wizard works on. */
	protected final List<IFile> fesaFiles;

	protected FesaFilesWizard(List<IFile> fesaFiles) {
		// The list is kept as given, not copied, so later changes by the caller show in the
		// wizard.
		this.fesaFiles = fesaFiles;
	}
}
