/*
 * Checks a class design for a custom type named DEVICE_POWER and counts those of its element
 * children whose symbol attribute is ON or OFF. execute reads the current release environment to
 * choose the severity. It then walks the custom types once and reports either a missing
 * DEVICE_POWER type or fewer than two matching items. Entities that are not designs give an empty
 * list, and fix makes no change and returns false.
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FESA 3 rule All operational class designs shall have a custom type
 * 'DEVICE_POWER' with at least two items: 'ON' and 'OFF'.
 * 
 */
public class LabDevicePowerCheckRule implements ValidationRule
{

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDevicePowerCheckRule.class);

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

				// Severity stays WARNING unless the release environment name equals the production
				// or in-use state, or the development-like-operational flag is set; in those cases
				// every issue from this call is an ERROR.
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
					// Every custom type name is recorded, so the existence check after the loop
					// sees the full list and not just DEVICE_POWER types.
					customTypeElementNames.add(customTypeElementName);

					if (customTypeElementName.equals("DEVICE_POWER"))
					{
						if (customTypeElement.hasChildNodes())
						{
							NodeList nl = customTypeElement.getChildNodes();
							// The counter is local to each DEVICE_POWER element, and the
							// instanceof test below skips text and comment nodes between the
							// items.
							int nameChecks = 0;
							for (int i = 0; i < nl.getLength(); i++)
							{
								Node n = nl.item(i);

								if (n instanceof Element)
								{
									Element el = (Element) n;
									if (el.hasAttributes())
									{
										NamedNodeMap nm = el.getAttributes();
										Node symbolItem = nm.getNamedItem("symbol");
										// the custom type DEVICE_POWER must have items
										// named
										// ON and OFF
										if (symbolItem.getNodeValue().equals("ON") || symbolItem.getNodeValue().equals("OFF"))
										{
											nameChecks++;
										}
									}
								}
							}

							// Example: items ON, OFF and STANDBY give 2 and pass, while ON plus
							// STANDBY give 1 and add one issue located by this type's XPath.
							if (nameChecks < 2)
							{
								String message = "Operational class designs: the custom type DEVICE_POWER must have items named ON and OFF at least.";
								issues.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(customTypeElement)));
							}
						}
					}
				} // loop over custom types
				if (!customTypeElementNames.contains("DEVICE_POWER"))
				{
					String message = "Operational class designs: the custom type DEVICE_POWER must exist in the design.";
					// There is no element to point at, so the XPath is null and the position is
					// -1, -1.
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}

			}
		}
		catch (Exception e)
		{
			// Any exception ends the check and only its message is logged; issues found before it
			// are still returned.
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
