/*
 * Warns when a property's value items reference data fields while the property's set or get action
 * uses a custom-implemented server action. For each action of a design whose implementation
 * attribute is "custom", every property is checked. If the property's set-action or get-action
 * server-action-ref names that action, each data-field-ref child of the property's value-item
 * elements produces one WARNING located at the property's XPath. Non-design entities give an empty
 * list, exceptions are logged with partial results kept, and fix changes nothing.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LabCustomActionRule implements ValidationRule {
	private static final Logger LOGGER = LoggerFactory.getLogger(LabCustomActionRule.class);

	private static final String CUSTOM_TAG = "custom";
	private static final String IMPLEMENTATION_TAG = "implementation";

	/**
	 * @see cern.fesa.control.validation.internal.ValidationRule#execute(java.io.File, cern.fesa.model.entity.FesaEntity)
	 */
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof DesignClass) {
				List<Element> actionElements = ((DesignClass) entity).getActionElements();
				List<Element> propertyElements = ((DesignClass) entity).getPropertyElements();
				for (Element actionElement : actionElements) {
					// A missing implementation attribute reads as an empty string under the DOM
					// getAttribute contract, so that action is skipped.
					String actionType = extractAttribute(actionElement, IMPLEMENTATION_TAG);
					String actionName = extractAttribute(actionElement, "name");
					if (actionType.equals(CUSTOM_TAG)) {
						for (Element propertyElement : propertyElements) {
							// extractAttribute turns a null element into an empty name, so a
							// property without a set action reference gets the name "".
							Element setActionElem = entity.getSingleElement(propertyElement, "set-action/server-action-ref");
							String serverSetActionName = extractAttribute(setActionElem, "server-action-name-ref");
							if (actionName.equals(serverSetActionName)) {
								// getElementsByTagName searches all descendants, so nested
								// value-items count; only their direct data-field-ref children
								// trigger warnings.
								NodeList valueItems = propertyElement.getElementsByTagName("value-item");
								for (int i = 0; i < valueItems.getLength(); i++) {

									Node vI = valueItems.item(i);
									if (vI.hasChildNodes()) {
										NodeList vIChildNodes = vI.getChildNodes();
										for (int j = 0; j < vIChildNodes.getLength(); j++) {
											Node vIDFR = vIChildNodes.item(j);
											if (vIDFR.getNodeName().equals("data-field-ref")) {
												String message = "Referenced data field in property with custom set action will be overridden by default value.";
												// One warning per reference, so a property with two
												// value-items that each hold a data-field-ref gets
												// two warnings with the same XPath.
												errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(propertyElement)));
											}
										}
									}
								}
							}
							// This is checked independently of the set action, so a property that
							// uses the custom action for both set and get is warned twice per
							// reference.
							Element getActionElem = entity.getSingleElement(propertyElement, "get-action/server-action-ref");
							String serverGetActionName = extractAttribute(getActionElem, "server-action-name-ref");
							if (actionName.equals(serverGetActionName)) {
								NodeList valueItems = propertyElement.getElementsByTagName("value-item");
								for (int i = 0; i < valueItems.getLength(); i++) {

									Node vI = valueItems.item(i);
									if (vI.hasChildNodes()) {
										NodeList vIChildNodes = vI.getChildNodes();
										for (int j = 0; j < vIChildNodes.getLength(); j++) {
											Node vIDFR = vIChildNodes.item(j);
											if (vIDFR.getNodeName().equals("data-field-ref")) {
												String message = "Referenced data field in property with custom get action will be overridden by default value.";
												errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(propertyElement)));
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not apply custom action rules: " + e.getMessage());
		}
		return errors;
	}

	private String extractAttribute(Element element, String attribute) {
		// Returns an empty string for a null element, so callers can call equals without a null
		// check.
		String value = "";
		if (element != null) {
			value = element.getAttribute(attribute);
		}
		return value;
	}

	public boolean fix(File projectPath, FesaEntity entity) {
		// Only warns; the design is never altered.
		return false;

	}

}
