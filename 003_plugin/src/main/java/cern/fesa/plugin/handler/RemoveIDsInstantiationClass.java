/*
 * Removes the database IDs of device instances from each selected FESA file after the user
 * confirms in a dialog, then refreshes the whole project. Files are asked about one by one, and
 * cancelling skips only that file.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.core.PluginUtils;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveIDsInstantiationClass extends BaseHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(RemoveIDsInstantiationClass.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		List<IFile> fesaFiles = retrieveFesaFiles(event);

		if (!fesaFiles.isEmpty()) {
			try {
				for (IFile f : fesaFiles) {
					MessageBox dialog = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
					dialog.setText("Confirm database ID removal");
					dialog.setMessage("Are you sure to remove all the FESA database IDs from " + f.getName() + "? This will affect the LSA database as well.");
					if (dialog.open() == SWT.OK) {

						FesaDocument d = PluginUtils.toFesaDocument(f);

						// A file that does not convert to a FESA document is not changed, but its
						// project is still refreshed.
						if (d != null) {
							LabDataBaseManager.removeDeviceInstanceIDs(d);
						}
						f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
					}
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}

		return null;

	}

}
