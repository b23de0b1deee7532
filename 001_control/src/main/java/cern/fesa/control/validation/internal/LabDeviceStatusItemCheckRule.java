/*
 * Checks a class design for a custom type named DEVICE_STATUS that holds exactly four element
 * items. execute picks WARNING or ERROR from the current release environment, then walks the
 * custom types once while collecting their names. It counts the element children of each
 * DEVICE_STATUS and reports a wrong count or a missing type. fix returns false, so no automatic
 * correction is offered.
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
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FESA 3 rule All operational class designs shall have a custom type
 * 'DEVICE_STATUS' with four items.
 * 
 */
public class LabDeviceStatusItemCheckRule implements ValidationRule
{

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceStatusItemCheckRule.class);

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

				// ERROR replaces WARNING when the environment name matches the production or
				// in-use state, or when the development-like-operational flag is on.
				FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;

				if (state.equals(LabConstants.STATE_PRODUCTION) || state.equals(LabConstants.STATE_INUSE) || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL)
				{
					level = FesaDocumentError.ErrorLevel.ERROR;
				}

				// get names of all custom types in operational classes
				List<String> customTypeElementNames = new ArrayList<String>();
				List<Element> customTypeElements = design.getCustomTypeElements();
				for (Element customTypeElement : customTypeElements)
				{ // iterate over custom types

					String customTypeElementName = customTypeElement.getAttribute("name");
					customTypeElementNames.add(customTypeElementName);

					if (customTypeElementName.equals("DEVICE_STATUS"))
					{// custom type is DEVICE_STATUS
						if (customTypeElement.hasChildNodes())
						{
							NodeList nl = customTypeElement.getChildNodes();
							// Only element children are counted, so whitespace text nodes between
							// items do not raise the number.
							int nofItems = 0;
							for (int i = 0; i < nl.getLength(); i++)
							{

								Node n = nl.item(i);
								if (n instanceof Element)
								{
									// count the items
									nofItems++;
								}
							}
							// Any count other than four is reported: three or five items each add
							// one issue located by the type's XPath.
							if (nofItems != 4)
							{
								String message = "Operational class designs: the DEVICE_STATUS may not have more than four items.";
								issues.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(customTypeElement)));

							}
						}
					}
				} // loop over custom types

				// This runs after the loop so the name list covers every custom type; one
				// DEVICE_STATUS anywhere in the design satisfies it.
				if (!customTypeElementNames.contains("DEVICE_STATUS"))
				{
					String message = "Operational class designs: the custom type DEVICE_STATUS must exist in the design.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}

			}
		}
		catch (Exception e)
		{
			// Exceptions are logged by message only, and the issues already collected are
			// returned.
			LOGGER.error("Could not apply GSI device status item validation rule: " + e.getMessage());
		}
		return issues;

	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity)
	{
		return false;
	}

}
