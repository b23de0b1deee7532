/*
 * Reports design classes that lack any of seven properties required for operational software:
 * Version, Reset, Init, Status, ModuleStatus, Power and DeviceDescription. A property counts as
 * present if either its name attribute or its element name, in the form GSI-<Name>-Property,
 * matches. The severity is ERROR when the current release environment is production or in-use, or
 * when LabParameters forces operational-style validation, and WARNING otherwise. Non-design
 * entities produce an empty list, and fix never changes anything.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Add warning/ ERROR if lab-specific properties are missing in the design.
 * Level: ERROR for final designs/instances, otherwise WARNING.
 */

public class LabAllOperationalGSIPropertesRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabAllOperationalGSIPropertesRule.class);

	/**
	 * @see cern.fesa.control.validation.internal.ValidationRule#execute(java.io.File, cern.fesa.model.entity.FesaEntity)
	 */
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		// This list is returned even after an exception, holding whatever issues were added before
		// the failure.
		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;

				// If the service or its environment is missing, the resulting exception is caught
				// below and an empty list is returned.
				ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);
				String state = RELEASE_MANAGER.getCurrentReleaseEnvironment().getName();

				FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;
				// For example, an environment named like STATE_INUSE raises every issue of this
				// rule to ERROR.
				if (state.equals(LabConstants.STATE_PRODUCTION) || state.equals(LabConstants.STATE_INUSE) || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL) {
					level = FesaDocumentError.ErrorLevel.ERROR;
				}
				// The name and element-name lists are filled side by side, so either one can
				// satisfy a requirement.
				List<String> propertyNames = new ArrayList<String>();
				List<Element> propertyElements = design.getPropertyElements();
				List<String> propertyTypes = new ArrayList<String>();
				for (Element propertyElement : propertyElements) {
					String propertyName = propertyElement.getAttribute("name");
					propertyNames.add(propertyName);
					// For example, <GSI-Reset-Property name="MyReset"> satisfies Reset through its
					// element name, and any property named "Reset" satisfies it through its name.
					propertyTypes.add(propertyElement.getNodeName());
				}

				// The seven checks are independent, so a design with none of the properties gets
				// seven issues. The values -1, -1 and null give no position or node for the issue.
				if (!propertyNames.contains("Version") && !propertyTypes.contains("GSI-Version-Property")) { // COMPONENT::DESIGN
					String message = "The property 'Version' is missing in " + design.getName() + ". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}
				if (!propertyNames.contains("Reset") && !propertyTypes.contains("GSI-Reset-Property")) { // COMPONENT::DESIGN
					String message = "The property 'Reset' is missing in " + design.getName() + ". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}
				if (!propertyNames.contains("Init") && !propertyTypes.contains("GSI-Init-Property")) { // COMPONENT::DESIGN
					String message = "The property 'Init' is missing in " + design.getName() + ". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}
				if (!propertyNames.contains("Status") && !propertyTypes.contains("GSI-Status-Property")) { // COMPONENT::DESIGN
					String message = "The property 'Status' is missing in " + design.getName() + ". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}
				if (!propertyNames.contains("ModuleStatus") && !propertyTypes.contains("GSI-ModuleStatus-Property")) { // COMPONENT::DESIGN
					String message = "The property 'ModuleStatus' is missing in " + design.getName() + ". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}
				if (!propertyNames.contains("Power") && !propertyTypes.contains("GSI-Power-Property")) { // COMPONENT::DESIGN
					String message = "The property 'Power' is missing in " + design.getName() + ". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}
				if (!propertyNames.contains("DeviceDescription") && !propertyTypes.contains("GSI-DeviceDescription-Property")) { // COMPONENT::DESIGN
					String message = "The property 'DeviceDescription' is missing in " + design.getName() + ". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not apply missing GSI-properties rule: " + e.getMessage());
		}
		return issues;
	}

	/**
	 *
	 * Do not fix this issue.
	 * @see cern.fesa.control.validation.internal.ValidationRule#fix(java.io.File, cern.fesa.model.entity.FesaEntity)
	 */
	public boolean fix(File projectPath, FesaEntity entity) {
		// Missing properties are only reported and never added automatically.
		return false;
	}

}
