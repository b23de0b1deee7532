package cern.fesa.model.entity;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An instantiation unit (".instance" or ".instancesubset", root "instantiation-unit"), in the
 * layout the instance serializer writes: "information" with "deploy-unit-name",
 * "deploy-unit-version", "fec-name" (optional), "server-name", "timestamp" and "fesa-version",
 * then "classes", holding one element per class, named after the class, with its
 * "global-instance" and "device-instance" elements. Its name and version are those of its deploy
 * unit.
 */
public class InstantiationClass extends FesaEntity {

	/**
	 * Matches every child of "classes" whatever its name, since each class element is named after
	 * its class.
	 */
	private static final String CLASSES_XPATH = "/instantiation-unit/classes/*";

	/**
	 * Selects both instance kinds under each class with one query.
	 */
	private static final String ALL_DEVICES_XPATH = CLASSES_XPATH + "/*[self::device-instance or self::global-instance]";

	private static final String GLOBAL_INSTANCES_XPATH = CLASSES_XPATH + "/global-instance";

	/**
	 * Only a "timingDomain" directly under a device's "configuration" is matched; deeper ones are
	 * not.
	 */
	private static final String TIMING_DOMAINS_XPATH = ALL_DEVICES_XPATH + "/configuration/timingDomain";

	private static final String DEPLOY_UNIT_NAME_TAG = "deploy-unit-name";

	private static final String DEPLOY_UNIT_VERSION_TAG = "deploy-unit-version";

	private static final String SERVER_NAME_TAG = "server-name";

	/**
	 * Wraps the given instance document.
	 */
	public InstantiationClass(Document document) {
		super(document);
	}

	/**
	 * Returns the name of the deploy unit.
	 */
	@Override
	public String getName() throws FesaException {
		return getDeployUnitName();
	}

	/**
	 * Changes the name of the deploy unit.
	 */
	@Override
	public void setName(String name) throws FesaException {
		// The instance has no name of its own; renaming it rewrites the deploy-unit name in the
		// information block.
		setInformationText(DEPLOY_UNIT_NAME_TAG, name);
	}

	/**
	 * Returns the version of the deploy unit.
	 */
	@Override
	public Version getVersion() throws FesaException {
		return getDeployUnitVersion();
	}

	/**
	 * Returns the names of the instantiated classes, in document order.
	 */
	public List<String> getClassNames() throws FesaException {
		List<String> names = new ArrayList<>();
		for (Element c : getElements(CLASSES_XPATH)) {
			names.add(c.getNodeName());
		}
		return names;
	}

	/**
	 * Returns the name of the FEC.
	 *
	 * @throws FesaException if the instance names no FEC
	 */
	public String getFecName() throws FesaException {
		return getInformationText("fec-name");
	}

	/**
	 * Returns the name of the deploy unit.
	 *
	 * @throws FesaException if it is missing
	 */
	public String getDeployUnitName() throws FesaException {
		return getInformationText(DEPLOY_UNIT_NAME_TAG);
	}

	/**
	 * Returns the version of the deploy unit.
	 *
	 * @throws FesaException if it is missing or malformed
	 */
	public Version getDeployUnitVersion() throws FesaException {
		// A missing element throws from the lookup before any version parsing takes place.
		return new Version(getInformationText(DEPLOY_UNIT_VERSION_TAG));
	}

	/**
	 * Returns the name of the server.
	 *
	 * @throws FesaException if it is missing
	 */
	public String getServerName() throws FesaException {
		return getInformationText(SERVER_NAME_TAG);
	}

	/**
	 * Returns the name of the server, or "" if the instance names none.
	 */
	public String getServerNameOrEmpty() {
		// Any FesaException from the lookup maps to "", not only a missing element.
		try {
			return getServerName();
		} catch (FesaException e) {
			return "";
		}
	}

	/**
	 * Returns the device and global device instances of all classes, in document order.
	 */
	public List<Element> getAllDeviceElements() throws FesaException {
		return getElements(ALL_DEVICES_XPATH);
	}

	/**
	 * Returns the global device instances of all classes, in document order.
	 */
	public List<Element> getGlobalInstanceElements() throws FesaException {
		return getElements(GLOBAL_INSTANCES_XPATH);
	}

	/**
	 * Returns the "timingDomain" elements of the configuration of all device and global device
	 * instances, in document order.
	 */
	public List<Element> getTimingDomainElements() throws FesaException {
		return getElements(TIMING_DOMAINS_XPATH);
	}

	/**
	 * Returns the device instances of the given class (empty if the class is not instantiated).
	 */
	public List<Element> getDeviceInstanceElements(String className) {
		// getClassElement gives null when "classes" or the class element is missing.
		return XmlUtils.getChildElements(getClassElement(className), "device-instance");
	}

	/**
	 * Sets the name of the global device instance of the given class.
	 *
	 * @throws FesaException if the class has no global device instance
	 */
	public void setClassGlobalDeviceName(String className, String globalDeviceName) throws FesaException {
		// Only the first "global-instance" of the class is renamed.
		Element globalInstance = XmlUtils.getFirstChildElement(getClassElement(className), "global-instance");
		if (globalInstance == null) {
			throw new FesaException("Class " + className + " has no global-instance");
		}
		globalInstance.setAttribute("name", globalDeviceName);
	}

	/**
	 * The class name is compared with the element name as is, and the first matching child wins.
	 */
	private Element getClassElement(String className) {
		Element classes = XmlUtils.getFirstChildElement(getXmlDocument().getDocumentElement(), "classes");
		return XmlUtils.getFirstChildElement(classes, className);
	}
}
