package cern.fesa.plugin.wizard;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.Wizard;

/**
 * A wizard working on framework documents: the files it was opened on.
 */
public abstract class FesaFilesWizard extends Wizard {

	/** The documents the wizard works on. */
	protected List<IFile> fesaFiles;

	/**
	 * Creates the wizard for the given documents.
	 */
	protected FesaFilesWizard(List<IFile> fesaFiles) {
		this.fesaFiles = fesaFiles;
	}
}
