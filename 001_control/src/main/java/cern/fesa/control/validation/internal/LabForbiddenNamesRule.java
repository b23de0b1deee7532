package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.util.List;

import org.w3c.dom.Element;

/**
 * GSI specific framework names validation rule - checks property and action
 * names which are used/reserved by the GSI framework.
 * 
 */
public class LabForbiddenNamesRule extends ForbiddenNamesRule
{
	
	/**
	 * Runs after the checks done by ForbiddenNamesRule, adding GSI-specific checks to the same
	 * list of errors.
	 */
	@Override
	protected void performLabSpecificChecks(DesignClass design, List<FesaDocumentError> errors) throws FesaException
	{
		checkStatusProperty(design, errors);
	}
	
	/**
	 * The Status-Property is a GSI Extension in FESA.
	 * Therefore using "Status" as a name of the property or a name of an action
	 * is discouraged: </br> A warning is only given, if a "normal" property
	 * named "Status" is present (i.e. not a GSI-Status-Property). </br> An error
	 * is given if an action is named "GetStatus" and a "GSI-Status-Property" is
	 * present, because it has an action called "GetStatus"; otherwise such an
	 * action gives a warning.
	 */
	private void checkStatusProperty(DesignClass design, List<FesaDocumentError> errors) throws FesaException
	{
		boolean hasStatusProperty = false;

		// Determine if a GSI-Status-Property or a normal property called Status is present
		List<Element> properties = design.getPropertyElements();
		for (Element property : properties)
		{
			// Only the first property named "Status" is examined, because of the break below. A
			// later duplicate is not checked.
			if (property.getAttribute("name").equals("Status"))
			{
				if (property.getNodeName().equals("GSI-Status-Property"))
				{
					hasStatusProperty = true; // Remember
				}
				else
				{
					// Give warning
					String message = "The use of \"Status\" as a property name is discouraged.\n";
					message += "FESA provides a GSI-Status-Property which uses this name.\n";
					message += "The \"Status\" cannot be used if the design contains another property named Status.";
					errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(property)));
				}
				break;
			}
		}

		// Check if "GetStatus" is used as action name
		if (design.getActionNames().contains("GetStatus"))
		{
			// The xpath is taken before the branch so that both messages point at the same action
			// node.
			String actionXpath = XmlUtils.xPathFromNode(design.getActionByName("GetStatus"));
			// This depends on the property loop above having already run, so the two steps must
			// stay in this order.
			if (hasStatusProperty)
			{
				String message = "\"GetStatus\" is a reserved action name, used by GSI-Status-Property.\n";
				message += "Please choose a different action name.";
				errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, actionXpath));
			}
			else
			{
				String message = "The use of \"GetStatus\" as an action name is discouraged.\n";
				message += "It is used by FESA for the GSI-Status-Property.\n";
				message += "The status-property cannot be used if the design contains an action named GetStatus.";
				errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, actionXpath));
			}
		}
	}
	
}
