package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Global device instance names must not contain disallowed characters (like !
 * ' ^ |). They must
 * contain the deploy-unit name, the FEC name, and the class name. They must
 * follow the pattern GD_<deploy-unit-name>.<FECnameXXX>_<classname>.<number>.
 * 
 */
public class LabGlobalDeviceInstanceNameRule implements ValidationRule
{

	private static final Logger LOGGER = LoggerFactory.getLogger(LabGlobalDeviceInstanceNameRule.class);

	/**
	 * All findings are reported as WARNING, whatever the release environment. If an exception
	 * occurs, the errors found so far are still returned.
	 */
	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try
		{

			if (entity instanceof InstantiationClass)
			{

				// forbidden characters
				String regEx = "[-^%*&$€£(){};:#@~?!'|]";
				Pattern pattern = Pattern.compile(regEx);

				FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;

				InstantiationClass instance = (InstantiationClass) entity;
				// the global device instance name must contain the
				// deploy unit name, FEC name and the class name, and must follow
				// the pattern GD_ <deploy-unit-name>.<FECnameXXX>_<classname>.<number>
				String deployUnitName = instance.getDeployUnitName();
				String FECname = instance.getFecName();
				// The return value is ignored.
				instance.getServerName();
				List<String> classNames = instance.getClassNames();

				String globalDeviceNamePrefix = "GD_";

				List<Element> globalInstanceElems = instance.getGlobalInstanceElements();

				for (Element globalInstanceElement : globalInstanceElems)
				{
					// 1. check for forbidden characters
					String name = globalInstanceElement.getAttribute("name");
					Matcher matcher = pattern.matcher(name);
					boolean found = matcher.find();

					if (found)
					{
						String message = "Invalid character in global device-instance name + " + name + ". Name must match regular expression pattern " + regEx;
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(globalInstanceElement)));
					}

					if (name.contains("_new"))
					{
						// 2. check the string '_new'
						String message = "The global device-instance name " + name + " contains '_new'.";
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(globalInstanceElement)));
					}
					// 3. check for the globalDeviceName being present
					if (!name.startsWith(globalDeviceNamePrefix))
					{
						String message = "The global device-instance name " + name + " should follow the pattern " + globalDeviceNamePrefix + "<deploy-unit-name>.<FECname>.";
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(globalInstanceElement)));
					}

					// 4. check for the deploy-unit name being present
					if (!name.contains(deployUnitName))
					{
						String message = "The global device-instance name " + name + " should contain the deploy-unit name " + deployUnitName + ".";
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(globalInstanceElement)));
					}
					// 5. check for the FEC name being present
					if (!name.contains("." + FECname))
					{
						String message = "The global device-instance name " + name + " should contain the FEC name " + FECname + ".";
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(globalInstanceElement)));
					}

					int classNameContentCounter = 0;

					// 6. check for the class names being present
					for (String classname : classNames)
					{
						// A class name counts as present only as "_<classname>.". For classes A
						// and B, a name without either gives a counter of 2, which equals size(),
						// so the name is reported.
						if (!name.contains("_" + classname + "."))
						{
							classNameContentCounter++;
						}
					}

					// With no class names, 0 == 0 holds, so every global instance is reported.
					if (classNameContentCounter == classNames.size())
					{
						String message = "The global device-instance name " + name + " should contain the class name.";
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(globalInstanceElement)));
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Could not apply global device instance name rule: " + e.getMessage());
		}
		return errors;

	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity)
	{
		// no fix needed
		return false;
	}
}
