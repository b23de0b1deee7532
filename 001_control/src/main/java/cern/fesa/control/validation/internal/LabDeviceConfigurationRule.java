/*
 * Checks the timing configuration of an instantiation file (FESA version above 2.0.1). Each
 * timing-domain element is checked against the value attributes of its sibling accelerator,
 * acceleratorZone and mainMuxCriterion elements. Which accelerators a timing domain allows and
 * which zones an accelerator allows come from DeviceConfigurationManager. The mux-criterion
 * combinations are fixed in code. Every violation becomes an ERROR located at the offending
 * element's XPath, built by buildError. Exceptions are logged and the errors found so far are
 * returned, and fix changes nothing.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class LabDeviceConfigurationRule implements ValidationRule {
	private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceConfigurationRule.class);

	/**
	 * These values are compared literally and case-sensitively against the value attributes.
	 */
	private static final String NONE_TAG = "NONE";
	private static final String FAIR_TAG = "FAIR";
	private static final String UNI_TAG = "UNI";
	private static final String SIS_TAG = "SIS";
	private static final String ESR_TAG = "ESR";
	private static final String USER_TAG = "USER";
	private static final String BP_TAG = "BP";
	private static final String SEQ_TAG = "SEQ";
	private static final String MUX_CRITERION_TAG = "mainMuxCriterion";

	/**
	 * @see cern.fesa.control.validation.internal.ValidationRule#execute(java.io.File, cern.fesa.model.entity.FesaEntity)
	 */
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			// The comparison is strict, so files at exactly version 2.0.1 are not checked.
			if (entity instanceof InstantiationClass && entity.getFesaVersion().greaterThan(new Version("2.0.1"))) {
				List<Element> timingDomainElems = ((InstantiationClass) entity).getTimingDomainElements();
				for (Element timingDomainElem : timingDomainElems) {
					Element acceleratorElem = entity.getSingleElement(timingDomainElem, "../accelerator");
					// The zone is found relative to the accelerator element, so all three elements
					// are expected as siblings under one parent.
					Element acceleratorZoneElem = entity.getSingleElement(acceleratorElem, "../acceleratorZone");
					// An element that is absent, or has no value attribute, yields "", which
					// disables the checks that require a non-empty value.
					String timingDomain = extractValue(timingDomainElem);
					String accelerator = extractValue(acceleratorElem);
					String acceleratorZone = extractValue(acceleratorZoneElem);
					DeviceConfigurationManager devConf = ServiceLocator.getService(DeviceConfigurationManager.class);
					// Test accelerator and timing domain
					if (accelerator.equals(NONE_TAG) && !timingDomain.equals(NONE_TAG)) {
						// For example, accelerator NONE with timing domain SIS is reported here,
						// and may be reported again below if SIS's accelerator set lacks NONE.
						errors.add(buildError("accelerator", accelerator, "timingDomain", timingDomain, acceleratorElem));
					}
					// With timing domain NONE, only the mux criterion is checked further.
					if (!timingDomain.isEmpty() && !timingDomain.equals(NONE_TAG) && !accelerator.isEmpty()) {
						Set<String> accelerators = devConf.getAccelerators(timingDomain);
						// Accelerator
						if (accelerators != null && !accelerators.contains(accelerator)) {
							errors.add(buildError("accelerator", accelerator, "timingDomain", timingDomain, acceleratorElem));
						}
					}

					// Test accelerator zone and timing domain
					if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
						LOGGER.debug("Check accelerator zone / timing groups {} (FESA3 4.2.0)", acceleratorZone);
						// TODO Implement new rules concerning the timing groups
					} else if (entity.getFesaVersion().greaterOrEqual(new Version("2.3.2"))) {
						LOGGER.debug("Check accelerator zone {} (FESA3 2.3.2)", acceleratorZone);
						// Only check when both accelerator and accelerator zone are set
						if (!accelerator.isEmpty() && !acceleratorZone.isEmpty()) {
							Set<String> zones = devConf.getAcceleratorZones(accelerator);
							if (!timingDomain.equals(NONE_TAG)) {
								// Between 2.3.2 and 4.2.0, zones are validated only for the FAIR
								// timing domain, and a zone of NONE is always accepted. For
								// example, FAIR, accelerator A and zone Z outside A's zones gives
								// "acceleratorZone 'Z' is not a valid value for accelerator 'A'".
								if (timingDomain.equals(FAIR_TAG)) {
									if (zones != null && !zones.contains(acceleratorZone)) {
										if (!acceleratorZone.equals(NONE_TAG)) {
											errors.add(buildError("acceleratorZone", acceleratorZone, "accelerator", accelerator, acceleratorZoneElem));
										}
									}
								}
							}
						}
					}

					Element muxElem = entity.getSingleElement(timingDomainElem, "../" + MUX_CRITERION_TAG);
					String muxCriterion = extractValue(muxElem);
					if (!muxCriterion.isEmpty()) {
						// FAIR forbids USER; SIS, UNI and ESR forbid BP and SEQ; NONE allows only
						// NONE. An empty criterion skips all three checks.
						if (timingDomain.equals(FAIR_TAG) && muxCriterion.equals(USER_TAG)) {
							errors.add(buildError(MUX_CRITERION_TAG, muxCriterion, "timingDomain", timingDomain, muxElem));
						}

						if (timingDomain.equals(SIS_TAG) || timingDomain.equals(UNI_TAG) || timingDomain.equals(ESR_TAG)) {
							if (muxCriterion.equals(BP_TAG) || muxCriterion.equals(SEQ_TAG)) {
								errors.add(buildError(MUX_CRITERION_TAG, muxCriterion, "timingDomain", timingDomain, muxElem));
							}
						}

						if (timingDomain.equals(NONE_TAG) && !muxCriterion.equals(NONE_TAG)) {
							errors.add(buildError(MUX_CRITERION_TAG, muxCriterion, "timingDomain", timingDomain, muxElem));
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not apply device configuration rule: " + e.getMessage());
		}
		return errors;
	}

	private FesaDocumentError buildError(final String tag, final String value, final String predTag, final String predValue, final Element confElement) {
		// Produces messages of the form "<tag> '<value>' is not a valid value for <predTag>
		// '<predValue>'", where the first pair is the rejected setting.
		String message = tag + " '" + value + "' is not a valid value for " + predTag + " '" + predValue + "'";
		return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(confElement));
	}

	private String extractValue(Element element) {
		// Returns "" for a null element, so the string comparisons above never see null.
		String value = "";
		if (element != null) {
			value = element.getAttribute("value");
		}
		return value;
	}

	public boolean fix(File projectPath, FesaEntity entity) {
		// Only reports; the instance file is never altered.
		return false;
	}
}
