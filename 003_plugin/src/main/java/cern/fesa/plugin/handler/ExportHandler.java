/*
 * Opens the export wizard on the selected design, deploy and instance documents, or else on the
 * active editor's file. The dialog is modal. Nothing opens when no such document is found.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.wizard.ExportWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the export wizard on the selected framework documents.
 */
public class ExportHandler extends BaseHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<IFile> fesaFiles = retrieveFesaFiles(event);
		if (!fesaFiles.isEmpty()) {
			ExportWizard wizard = new ExportWizard(fesaFiles);
			WizardDialog dialog = new WizardDialog(HandlerUtil.getActiveShellChecked(event), wizard);
			// Lets the wizard react before the dialog moves from one page to another.
			dialog.addPageChangingListener(wizard);
			dialog.open();
		}
		return null;
	}
}
