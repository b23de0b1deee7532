package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.core.PluginUtils;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler of the deploy-unit menu's entries (command cern.fesa.plugin.commands.open.instanceFromDeployUnit):
 * opens the instance documents of the FEC the entry names in the instance editor.
 */
public class OpenInstanceFromDeployUnitHandler extends OpenBaseHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(OpenInstanceFromDeployUnitHandler.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The value is the text of an OpenParam, as written by its toString.
		String value = event.getParameter("cern.fesa.plugin.commands.open.instanceFromDeployUnit.launch");
		try {
			// Each instance opens in its own editor, in name order.
			for (IFile instance : findInstanceFiles(OpenParam.fromString(value))) {
				PluginUtils.openInEditor(instance, FileType.INSTANCE_FILE);
			}
		} catch (FesaException e) {
			// A failure is only logged; no dialog is shown to the user.
			LOGGER.error("Could not open the instance of " + value, e);
		}
		return null;
	}
}
