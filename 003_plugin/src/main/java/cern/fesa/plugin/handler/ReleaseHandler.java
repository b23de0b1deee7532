/*
 * Opens the release wizard on the selected design and deploy-unit documents. Instance documents in
 * the selection are dropped first.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.wizard.ReleaseWizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the release wizard on the selected class designs and deploy units.
 */
public class ReleaseHandler extends BaseHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<IFile> fesaFiles = new ArrayList<>(retrieveFesaFiles(event));
		// A selection of instance documents only is empty after this, so no wizard opens.
		fesaFiles.removeIf(f -> "instance".equals(f.getFileExtension()));
		if (!fesaFiles.isEmpty()) {
			ReleaseWizard wizard = new ReleaseWizard(fesaFiles);
			WizardDialog dialog = new WizardDialog(HandlerUtil.getActiveShellChecked(event), wizard);
			// The wizard is told before each page change, as in the export command.
			dialog.addPageChangingListener(wizard);
			dialog.open();
		}
		return null;
	}
}
