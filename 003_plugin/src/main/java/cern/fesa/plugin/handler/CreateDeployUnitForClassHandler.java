/*
 * Opens the new deploy-unit wizard for a single selected FESA design class and logs whether a
 * deploy-unit came out of it. The selection must be exactly one file whose document is a design
 * class; otherwise only an error is logged. The inner validator checks a candidate deploy-unit
 * name and returns an error message, or null when the name is acceptable, as IInputValidator
 * expects.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.creation.FesaProjectCreator.ProjectNameError;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.NewDeployUnitProjectWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateDeployUnitForClassHandler extends BaseHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(CreateDeployUnitForClassHandler.class);

	class DeployUnitNameValidator implements IInputValidator {

		@Override
		public String isValid(String newText) {
			final String duNameLabel = "Deploy-unit name";
			// Checks run in order: empty, too long, bad format, then a clash with an existing
			// workspace project. The first failing check decides the message, so the workspace is
			// only consulted for a name that passes the creator's rules.
			ProjectNameError error = FesaProjectCreator.validateProjectName(newText, ProjectType.DEPLOY_UNIT_PROJECT);
			if (error == ProjectNameError.NAME_EMPTY) {
				return Messages.getError(ErrorMessage.NAME_EMPTY, duNameLabel);
			} else if (error == ProjectNameError.NAME_TOO_LONG) {
				return Messages.getError(ErrorMessage.NAME_TOO_LONG, duNameLabel);
			} else if (error == ProjectNameError.NAME_FORMAT_ERROR) {
				// The pattern only goes into the message text; the format check itself is done by
				// validateProjectName.
				return Messages.getError(ErrorMessage.NAME_INCORRECT, duNameLabel, "[A-Z][A-Za-z0-9_]*");
			} else if (PluginUtils.workspaceContainsProject(newText)) {
				return Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_WORKSPACE, newText);
			} else {
				return null;
			}
		}

	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		List<IFile> fesaFiles = retrieveFesaFiles(event);

		// Zero files and several files are both rejected here.
		if (fesaFiles.size() != 1) {
			LOGGER.error("Selection must contain only one file");
		} else {
			FesaDocument fesaDocument = new FesaDocument(fesaFiles.get(0).getLocation().toFile());

			if (!fesaDocument.isDesignClass()) {
				LOGGER.error("Selection must be a FESA class");
			} else {

				try {
					DesignClass fesaClass = fesaDocument.read();

					NewDeployUnitProjectWizard newDUWizard = new NewDeployUnitProjectWizard(fesaClass);
					WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), newDUWizard);
					int rc = wizard.open();
					// The created deploy-unit is fetched even when the dialog was cancelled;
					// success needs both an OK return code and a non-null document.
					FesaDocument deployUnitDocument = newDUWizard.getCreatedDeployUnit();

					if ((rc != Window.OK) || (deployUnitDocument == null)) {
						LOGGER.warn("Deploy-unit was not created");
					} else {
						LOGGER.info("Deploy-unit successfully created");
					}
				} catch (FesaException e) {
					LOGGER.error("Error creating deploy-unit", e);
				}
			}
		}

		return null;
	}

}
