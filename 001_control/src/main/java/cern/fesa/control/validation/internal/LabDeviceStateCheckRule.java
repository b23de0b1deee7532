package cern.fesa.control.validation.internal;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * FESA 3 rule Deploying production class instances shall have all device-states
 * set to 'operational'. Deploying development class instances (such as GD_*)
 * shall have the state set to 'expert'.
 * 
 */
public class LabDeviceStateCheckRule implements ValidationRule
{

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceStateCheckRule.class);

	/**
	 * Checks only device elements that are not "global-instance". The level is chosen from the
	 * release environment as in the design rules.
	 */
	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
		try
		{
			if (entity instanceof InstantiationClass)
			{
				InstantiationClass instance = (InstantiationClass) entity;

				final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);
				String state = RELEASE_MANAGER.getCurrentReleaseEnvironment().getName();

				FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;

				if (state.equals(LabConstants.STATE_PRODUCTION) || state.equals(LabConstants.STATE_INUSE) || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL)
				{
					level = FesaDocumentError.ErrorLevel.ERROR;
				}

				// get all device elements (normal and global device instances)
				// from the instance
				List<Element> devices = instance.getAllDeviceElements();

				// These two lists are filled together, so index i in one list matches index i in
				// the other.
				List<String> deviceElementStates = new ArrayList<String>();
				List<String> deviceElementNames = new ArrayList<String>();

				// get state and name of instance
				for (Element device : devices)
				{
					String nameValue = device.getAttribute("name");
					// A missing state attribute reads as an empty string, so that device fails
					// whichever state it is required to have.
					String stateValue = device.getAttribute("state");

					// add name and state of normal device instances
					// to the state check
					// global device instances are excluded from the state check
					// because it should be possible to have a production
					// instance
					// deployed with working copies of the global device
					// instance
					if (!device.getNodeName().equals("global-instance"))
					{
						deviceElementStates.add(stateValue);
						deviceElementNames.add(nameValue);
					}

					LOGGER.trace("Device " + nameValue + " state: " + stateValue);
				}

				// reset counter to 0
				int i = 0;
				// i stays in step with the parallel list deviceElementNames and must be
				// incremented on every pass.
				for (String stateValue : deviceElementStates)
				{
					// get device-instance name from counter
					String name = deviceElementNames.get(i);

					// devices with names containing GD_ must have state
					// 'expert'
					if (!name.contains("GD_") && !stateValue.equals("operational"))
					{
						String message = "Productive FESA device-instances: the device-instance state must be 'operational': " + name;
						issues.add(new FesaDocumentError(level, message, -1, -1, null));
					}
					else if (name.contains("GD_") && !stateValue.equals("expert"))
					{
						String message = "Productive FESA device-instances: the global device-instance state must be 'expert': " + name;
						issues.add(new FesaDocumentError(level, message, -1, -1, null));
					}

					// increase counter
					i++;
				}

			}
		}
		catch (Exception e)
		{
			LOGGER.error("Could not apply GSI device state attribute validation rule: " + e.getMessage());
		}
		return issues;

	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity)
	{
		return false;
	}

}
