/*
 * Requires a design class to define the custom type DEVICE_CONTROL with the symbols REMOTE and
 * LOCAL. It collects every custom type's name, counts the direct child elements of DEVICE_CONTROL
 * whose symbol attribute is REMOTE or LOCAL, and reports any count other than two. A missing
 * DEVICE_CONTROL is reported separately. The severity is ERROR in production or in-use
 * environments or when LabParameters forces it, and WARNING otherwise. Non-design entities give an
 * empty list, and fix changes nothing.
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
 * Add warning/ ERROR if the custom type DEVICE_CONTROL is missing in the design or does not contain
 * the symbols REMOTE and LOCAL.
 * Level: ERROR for final designs/instances, otherwise WARNING.
 */

public class LabDeviceControlCheckRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceControlCheckRule.class);

	/**
	 * @see cern.fesa.control.validation.internal.ValidationRule#execute(java.io.File, cern.fesa.model.entity.FesaEntity)
	 */
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;

				ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);
				String state = RELEASE_MANAGER.getCurrentReleaseEnvironment().getName();

				FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;
				if (state.equals(LabConstants.STATE_PRODUCTION) || state.equals(LabConstants.STATE_INUSE) || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL) {
					level = FesaDocumentError.ErrorLevel.ERROR;
				}
				List<String> customTypeElementNames = new ArrayList<String>();
				List<Element> customTypeElements = design.getCustomTypeElements();
				for (Element customTypeElement : customTypeElements) {
					String customTypeElementName = customTypeElement.getAttribute("name");
					customTypeElementNames.add(customTypeElementName);
					if (customTypeElementName.equals("DEVICE_CONTROL")) {
						List<String> allowedSymbolNames = new ArrayList<String>();
						allowedSymbolNames.add("REMOTE");
						allowedSymbolNames.add("LOCAL");
						// A DEVICE_CONTROL with no child nodes skips the symbol count entirely, so
						// no symbol issue is reported for it.
						if (customTypeElement.hasChildNodes()) {
							NodeList nl = customTypeElement.getChildNodes();
							// This counts matching children, not distinct symbols: REMOTE and
							// LOCAL give 2 and pass, while REMOTE, LOCAL and REMOTE give 3 and are
							// reported.
							int nofAllowedSymbolNames = 0;
							for (int i = 0; i < nl.getLength(); i++) {
								Node n = nl.item(i);
								if (n instanceof Element) {
									if (n.hasAttributes()) {
										String attrName = ((Element) n).getAttribute("symbol");
										if (allowedSymbolNames.contains(attrName)) {
											nofAllowedSymbolNames++;
										}
									}
								}
							}
							// Each DEVICE_CONTROL type present is checked on its own, at its own
							// XPath.
							if (nofAllowedSymbolNames != 2) {
								String message = "Operational class designs: the DEVICE_CONTROL must contain the symbols REMOTE, LOCAL once.";
								issues.add(new FesaDocumentError(level, message, -1, -1, XmlUtils.xPathFromNode(customTypeElement)));
							}
						}
					}
				}

				// This runs after all names are collected, so the existence check does not depend
				// on the order of the custom types.
				if (!customTypeElementNames.contains("DEVICE_CONTROL")) {
					String message = "Operational class designs: the custom type DEVICE_CONTROL must exist in the design.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not apply GSI device control item validation rule: " + e.getMessage());
		}
		return issues;
	}

	/**
	 *
	 * Do nothing.
	 * @see cern.fesa.control.validation.internal.ValidationRule#fix(java.io.File, cern.fesa.model.entity.FesaEntity)
	 */
	public boolean fix(File projectPath, FesaEntity entity) {
		// Only reports; the design is never altered.
		return false;
	}

}
