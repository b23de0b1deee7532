package cern.fesa.control.instantiation;

import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.xml.transform.TransformerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the FECs of a deploy unit and the instance documents in them. A FEC is the folder
 * "test/&lt;fec&gt;" next to the deploy unit ("&lt;project&gt;/src/test/&lt;fec&gt;"); an instance is the
 * document "DeviceData_&lt;instance&gt;.instance" in it, whose server is named after the instance.
 */
public class DefaultInstantiationManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultInstantiationManager.class);

	private static final String TEST_FOLDER = "test";

	private static final String INSTANCE_PREFIX = "DeviceData_";

	private static final String INSTANCE_EXTENSION = ".instance";

	/** The schema of the instances, generated into the deploy-unit project by its synchronization. */
	private static final String INSTANCE_SCHEMA = "generated/xml/DeviceData.xsd";

	/** The default configuration of a new device and global device, each attribute with its value. */
	private static final String[][] DEFAULT_CONFIGURATION = { { "description", "" }, { "timingDomain", "NONE" },
			{ "accelerator", "" }, { "acceleratorZone", "" }, { "mainMuxCriterion", "NONE" }, { "cycleBound", "false" } };

	private static final String TIMESTAMP_FORMAT = "dd/MM/yyyy HH:mm";

	private static final String INFORMATION_TAG = "information";

	private static final String GLOBAL_DEVICE_PREFIX = "GD_";

	private static final String DEVICE_SUFFIX = "Device";

	/** The device fields of a design, in their categories (configuration, setting, acquisition). */
	private static final String DEVICE_FIELDS_XPATH = "/equipment-model/data/device-data/*/*";

	private static final String NEW_INSTANCE = "<instantiation-unit xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
			+ "<prio-management><classes/><deploy-unit/></prio-management><classes/></instantiation-unit>";

	/** The factory the transformers of the FEC files are made with. */
	protected TransformerFactory transformerFactory = TransformerFactory.newInstance();

	/**
	 * Creates the folder of the FEC next to the deploy unit (an existing one is kept) and returns
	 * it. The FEC configuration (see {@link #getFecConfigs()}) is used by subclasses.
	 *
	 * @throws FesaException if the folder cannot be created
	 */
	public File createFec(FesaDocument deployUnit, String fecName, Map<String, String> fecConfigs) throws FesaException {
		// The FEC folder is "test/<fecName>" beside the deploy-unit file. For example,
		// "P/src/X.deploy" and FEC "fec1" give "P/src/test/fec1".
		File fecFolder = new File(deployUnit.getAbsoluteFile().getParentFile(), TEST_FOLDER + File.separator + fecName);
		// An existing folder is kept as it is. Creation fails only when the folder is absent and
		// mkdirs cannot make it and its parents.
		if (!fecFolder.isDirectory() && !fecFolder.mkdirs()) {
			throw new FesaException("Could not create the folder " + fecFolder + " of FEC " + fecName);
		}
		LOGGER.info("FEC {} of {} in {}.", fecName, deployUnit.getName(), fecFolder);
		return fecFolder;
	}

	/**
	 * Returns the options of a new FEC, each with its values; none here.
	 */
	public Map<String, String[]> getFecConfigs() {
		return Collections.emptyMap();
	}

	/**
	 * Creates the instance "DeviceData_&lt;instanceName&gt;.instance" of the deploy unit in the FEC
	 * folder: a copy of the base instance if one is given, else a new one with a device
	 * ("&lt;class&gt;Device", the class's device fields empty) and the global device of each class of
	 * the deploy unit, naming the instance schema its synchronization generates. Its information
	 * names the deploy unit, the FEC (the folder's name), the server (the instance name) and the
	 * time of creation.
	 *
	 * @throws FesaException if the FEC folder does not exist, the instance exists already, the
	 *             deploy unit or the base instance cannot be read as such, or a class's design is
	 *             neither in the workspace nor released
	 */
	public FesaDocument createInstance(FesaDocument deployUnit, File fecFolder, String instanceName, FesaDocument baseInstance) throws FesaException {
		// The folder is checked before anything is read, so an instance is only written into a
		// folder that already exists.
		if (!fecFolder.isDirectory()) {
			throw new FesaException("The FEC folder " + fecFolder + " does not exist");
		}
		FesaDocument instance = new FesaDocument(fecFolder, INSTANCE_PREFIX + instanceName + INSTANCE_EXTENSION);
		// An existing instance is never overwritten.
		if (instance.exists()) {
			throw new FesaException("The instance " + instance + " exists already");
		}
		FesaEntity entity = deployUnit.read();
		if (!(entity instanceof DeployUnit)) {
			throw new FesaException(deployUnit + " is not a deploy unit");
		}
		DeployUnit du = (DeployUnit) entity;

		Document document;
		// Without a base instance, the devices are built from the deploy unit's classes. With a
		// base instance, its document is reused, so its devices stay and only the information is
		// replaced.
		if (baseInstance == null) {
			document = newInstance(du, deployUnit.getProjectPath());
		} else {
			FesaEntity base = baseInstance.read();
			if (!(base instanceof InstantiationClass)) {
				throw new FesaException(baseInstance + " is not an instance");
			}
			document = base.getXmlDocument();
		}

		Element root = document.getDocumentElement();
		Element information = document.createElement(INFORMATION_TAG);
		append(information, "deploy-unit-name").setTextContent(du.getName());
		append(information, "deploy-unit-version").setTextContent(du.getVersion().toString());
		append(information, "fec-name").setTextContent(fecFolder.getName());
		append(information, "server-name").setTextContent(instanceName);
		// A new SimpleDateFormat is made on each call because the class is not thread-safe. It
		// gives day/month/year hours:minutes in the default time zone.
		append(information, "timestamp").setTextContent(new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date()));
		append(information, "fesa-version").setTextContent(du.getFesaVersion().toString());
		// Information carried over from a base instance is replaced in place. A new instance gets
		// it as the root's first child.
		Element old = XmlUtils.getFirstChildElement(root, INFORMATION_TAG);
		if (old == null) {
			root.insertBefore(information, root.getFirstChild());
		} else {
			root.replaceChild(information, old);
		}

		// The file is written only after the whole document is built, so a failure in an earlier
		// step leaves no instance file.
		instance.write(new InstantiationClass(document));
		LOGGER.info("Instance {} created{}.", instance, baseInstance == null ? "" : " from " + baseInstance);
		return instance;
	}

	private static Document newInstance(DeployUnit du, File project) throws FesaException {
		Document document;
		try {
			// The fixed template already holds the empty prio-management and classes sections that
			// the XPaths below look up.
			document = XmlUtils.buildDocument(NEW_INSTANCE);
		} catch (Exception e) {
			throw new FesaException(e.getMessage(), e);
		}
		InstantiationClass instance = new InstantiationClass(document);
		// The schema path points into the deploy-unit project. That file is made by its
		// synchronization, so it may not exist yet.
		instance.setSchema(new File(project, INSTANCE_SCHEMA));
		Element prioClasses = instance.getSingleElement("/instantiation-unit/prio-management/classes");
		Element classes = instance.getSingleElement("/instantiation-unit/classes");
		for (DesignClassHeader c : du.getClasses()) {
			// Each class gets an empty element under prio-management/classes and one under
			// classes. The latter holds its device and then its global device.
			append(prioClasses, c.getName());
			Element classElement = append(classes, c.getName());
			Element device = newDevice(classElement, "device-instance", c.getName() + DEVICE_SUFFIX);
			// The design is looked up by class name and by the exact version the deploy unit
			// names, from the folder holding the project.
			DesignClass design = ClassProjectLocator.getClassDesign(project.getParentFile(), c.getName(),
					new Version(c.getMajorVersion(), c.getMinorVersion(), c.getTinyVersion())).read();
			for (Element field : design.getElements(DEVICE_FIELDS_XPATH)) {
				// The category is the field's parent element name. The device already has a
				// "configuration" section from newDevice, so configuration fields are appended
				// after the defaults there. Other sections are made at their first field and then
				// reused.
				String category = field.getParentNode().getNodeName();
				Element section = XmlUtils.getFirstChildElement(device, category);
				// Each field becomes <category><fieldName><value/></fieldName></category>, with an
				// empty value.
				append(append(section == null ? append(device, category) : section, field.getAttribute("name")), "value");
			}
			// The global device comes after the device and is named "GD_<class>".
			newDevice(classElement, "global-instance", GLOBAL_DEVICE_PREFIX + c.getName());
		}
		return document;
	}

	/**
	 * Appends a device of the given tag and name with the default configuration.
	 */
	private static Element newDevice(Element classElement, String tagName, String name) {
		Element device = append(classElement, tagName);
		device.setAttribute("name", name);
		Element configuration = append(device, "configuration");
		for (String[] attribute : DEFAULT_CONFIGURATION) {
			// Each default is an element with a value attribute, e.g. <timingDomain
			// value="NONE"/>.
			append(configuration, attribute[0]).setAttribute("value", attribute[1]);
		}
		return device;
	}

	private static Element append(Element parent, String tagName) {
		// The child is created by the parent's own document, so it can be appended without
		// importing it.
		Element child = parent.getOwnerDocument().createElement(tagName);
		parent.appendChild(child);
		return child;
	}
}
