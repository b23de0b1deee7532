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
 * 'DEVICE_POWER_STATE' with the following six items in any order and with their
 * original naming: UNKNOWN ON OFF STANDBY POWER_UP POWER_DOWN
 * 
 */
public class LabDevicePowerStateCheckRule implements ValidationRule
{

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDevicePowerStateCheckRule.class);

	/**
	 * The level is chosen as in the other design rules: ERROR in "Production" or "inUse", or when
	 * development validates like operational, and WARNING otherwise. Any exception is logged, and
	 * the issues collected so far are returned.
	 */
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

					if (customTypeElementName.equals("DEVICE_POWER_STATE"))
					{ // DEVICE_POWER_STATE must have six items with allowed symbols
						// The list is rebuilt for each DEVICE_POWER_STATE. Membership is an exact,
						// case-sensitive match, and a matched symbol is taken off the list.
						List<String> allowedSymbolNames = new ArrayList<String>();
						allowedSymbolNames.add("UNKNOWN");
						allowedSymbolNames.add("ON");
						allowedSymbolNames.add("OFF");
						allowedSymbolNames.add("STANDBY");
						allowedSymbolNames.add("POWER_DOWN");
						allowedSymbolNames.add("POWER_UP");

						int nofItems = 0;
						int nofAllowedSymbolNames = 0;

						if (customTypeElement.hasChildNodes())
						{
							NodeList nl = customTypeElement.getChildNodes();

							for (int i = 0; i < nl.getLength(); i++)
							{
								Node n = nl.item(i);

								// Every element child counts as an item, whatever its tag name.
								if (n instanceof Element)
								{
									// count the items
									nofItems++;
									// each allowed symbol counts once, so 6 times
									// "ON" makes nofAllowedSymbolNames 1
									if (n.hasAttributes())
									{
										// getAttribute returns an empty string for a missing
										// symbol, so such an item counts toward nofItems but not
										// toward the allowed symbols.
										String attrName = ((Element) n).getAttribute("symbol");
										if (allowedSymbolNames.remove(attrName))
										{
											nofAllowedSymbolNames++;
										}

									}
								}
							}
						}

						// This message is added only when no issue was recorded before. A second
						// DEVICE_POWER_STATE with another number of items is therefore not reported
						// if the first one already raised an issue.
						if (nofItems != 6 && issues.isEmpty())
						{
							String message = "Operational class designs: the DEVICE_POWER_STATE must have six items (UNKNOWN, ON, OFF, STANDBY, POWER_DOWN, POWER_UP).";
							issues.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(customTypeElement)));
						}

						// Duplicates are counted once, so six ON items give 1 and fail.
						if (nofAllowedSymbolNames != 6)
						{
							String message = "Operational class designs: the DEVICE_POWER_STATE must contain the symbols UNKNOWN, ON, OFF, STANDBY, POWER_DOWN, POWER_UP once.";
							issues.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(customTypeElement)));
						}

					}

				}
				if (!customTypeElementNames.contains("DEVICE_POWER_STATE"))
				{
					String message = "Operational class designs: the custom type DEVICE_POWER_STATE must exist in the design.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}

			}
		}
		catch (Exception e)
		{
			LOGGER.error("Could not apply GSI device status state item validation rule: " + e.getMessage());
		}
		return issues;

	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity)
	{
		return false;
	}

}
