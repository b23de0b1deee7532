/*
 * Rejects device-instance names in instantiation files. Each device element's name attribute is
 * searched for any single character from a forbidden set and for the substring "_new". Each hit
 * adds an ERROR located at the element's XPath, so one name can give two errors. Other entities
 * give an empty list, and fix changes nothing.
 */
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

public class LabDeviceInstanceNameRule implements ValidationRule {
	private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceInstanceNameRule.class);

	/**
	 * @see cern.fesa.control.validation.internal.ValidationRule#execute(java.io.File, cern.fesa.model.entity.FesaEntity)
	 */
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof InstantiationClass) {
				// The leading '-' inside the brackets is a literal, and find() flags a name if any
				// one listed character occurs anywhere in it; for example, "dev(1)" is rejected.
				String regEx = "[-^%*&$\u20ac\u00a3(){};:#@~?!'|]";
				Pattern pattern = Pattern.compile(regEx);
				FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.ERROR;
				List<Element> instanceElems = ((InstantiationClass) entity).getAllDeviceElements();
				for (Element instanceElement : instanceElems) {
					String name = instanceElement.getAttribute("name");
					Matcher matcher = pattern.matcher(name);
					boolean found = matcher.find();
					if (found) {
						String message = "Invalid character in device-instance name + " + name + ". Name must match regular expression pattern " + regEx;
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(instanceElement)));
					}
					// The check is case-sensitive: "dev_new2" is reported, while "Dev_NEW" is not.
					if (name.contains("_new")) {
						String message = "The device-instance name " + name + " contains '_new'.";
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(instanceElement)));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not apply device instance name rule: " + e.getMessage());
		}
		return errors;
	}

	public boolean fix(File projectPath, FesaEntity entity) {
		// Names are only reported and never renamed.
		return false;
	}

}
