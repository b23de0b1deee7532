/*
 * Reports each property of a class design whose element is named setting-property, with one issue
 * per property located by its XPath. The severity comes from the current release environment, as
 * in the other lab rules. Entities that are not designs yield an empty list, and fix returns
 * false.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * FESA 3 rule All operational class designs shall have only GSI Properties.
 * 
 */
public class LabNonGSIPropertyUsageRule implements ValidationRule
{

	private static final Logger LOGGER = LoggerFactory.getLogger(LabNonGSIPropertyUsageRule.class);

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
		try
		{
			if (entity instanceof DesignClass)
			{
				DesignClass design = (DesignClass) entity;

				final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);
				String state = RELEASE_MANAGER.getCurrentReleaseEnvironment().getName();

				// Severity becomes ERROR when the environment is the production or in-use state,
				// or when the flag treats development like operational; otherwise it stays
				// WARNING.
				FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;

				if (state.equals(LabConstants.STATE_PRODUCTION) || state.equals(LabConstants.STATE_INUSE) || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL)
				{
					level = FesaDocumentError.ErrorLevel.ERROR;
				}

				// get all properties used in the class
				List<Element> propertyElements = design.getPropertyElements();
				// Only the element name decides the outcome: any property element not named
				// setting-property passes, and a design with two setting-property elements gets
				// two issues.
				for (Element propertyElement : propertyElements)
				{ // iterate over all the properties
					// The name is read only for use in the message.
					String propertyName = propertyElement.getAttribute("name");
					// check if the property is a normal property
					// the normal property would mean, that they are of the
					// 'setting-property' type
					if (propertyElement.getNodeName().equals("setting-property"))
					{
						String message = "Operational class designs: non GSI-properties such as " + propertyName + " are not allowed.";
						issues.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(propertyElement)));

					}

				}

			}
		}
		catch (Exception e)
		{
			// Any exception ends the scan, and issues added before it are still returned.
			LOGGER.error("Could not apply non-GSI property validation rule: " + e.getMessage());
		}
		return issues;

	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity)
	{
		return false;
	}

}
