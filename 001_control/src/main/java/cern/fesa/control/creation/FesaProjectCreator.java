package cern.fesa.control.creation;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the files of new class and deploy-unit projects in the workspace folder, before the
 * workspace knows the projects: the project folder "&lt;workspace&gt;/&lt;name&gt;" with its document
 * "src/&lt;name&gt;.design" or "src/&lt;name&gt;.deploy" and its "changelog.txt".
 */
public final class FesaProjectCreator {

	private static final Logger LOGGER = LoggerFactory.getLogger(FesaProjectCreator.class);

	/**
	 * What is wrong with a project name.
	 */
	public enum ProjectNameError {
		/** Nothing: the name may be used. */
		NONE,
		/** The name is empty. */
		NAME_EMPTY,
		/** The name is longer than its kind of project allows. */
		NAME_TOO_LONG,
		/** The name does not match [A-Z][A-Za-z0-9_]*. */
		NAME_FORMAT_ERROR
	}

	/**
	 * Used with matches(), so the whole name must fit: "Abc_1" passes, while "abc" and "A-b" fail.
	 */
	private static final Pattern NAME_FORMAT = Pattern.compile("[A-Z][A-Za-z0-9_]*");

	/** The longest class name, as for the property names of a class. */
	private static final int MAX_CLASS_NAME_LENGTH = 30;

	/** A class's default deploy unit is named after it with this suffix, so a deploy-unit name may be that much longer. */
	private static final String DEPLOY_UNIT_SUFFIX = "_DU";

	private static final String DESIGN_SCHEMA = "design-gsi.xsd";

	private static final String DEPLOY_UNIT_SCHEMA = "deployment-gsi.xsd";

	private static final String CHANGELOG = "changelog.txt";

	private static final String FIRST_VERSION = "0.1.0";

	/**
	 * The skeleton of a new deploy unit, already filled with version 0.1.0 and the development
	 * state. Name, framework version and schema are set later through the entity. Class elements
	 * are inserted before "executable".
	 */
	private static final String NEW_DEPLOY_UNIT = """
			<deploy-unit xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
				<information>
					<deploy-unit-name/>
					<deploy-unit-version>%s</deploy-unit-version>
					<state>%s</state>
					<fesa-version/>
				</information>
				<executable>
					<mixed/>
				</executable>
			</deploy-unit>
			""".formatted(FIRST_VERSION, LabConstants.STATE_DEVELOPMENT);

	private FesaProjectCreator() {
	}

	/**
	 * Checks a project name: not empty, not too long (30 characters for a class, 33 for a deploy
	 * unit, which may be the class's name with "_DU"), of the form [A-Z][A-Za-z0-9_]*, in this order.
	 */
	public static ProjectNameError validateProjectName(String name, ProjectType type) {
		if (name == null || name.isEmpty()) {
			return ProjectNameError.NAME_EMPTY;
		}
		// A class allows 30 characters and a deploy unit 30 + 3 = 33, so a class's default unit
		// name with "_DU" always fits.
		int maxLength = MAX_CLASS_NAME_LENGTH + (type == ProjectType.DEPLOY_UNIT_PROJECT ? DEPLOY_UNIT_SUFFIX.length() : 0);
		if (name.length() > maxLength) {
			return ProjectNameError.NAME_TOO_LONG;
		}
		// The checks run in the order empty, length, format. A 40-character lowercase name is
		// therefore reported as NAME_TOO_LONG, not NAME_FORMAT_ERROR.
		if (!NAME_FORMAT.matcher(name).matches()) {
			return ProjectNameError.NAME_FORMAT_ERROR;
		}
		return ProjectNameError.NONE;
	}

	/**
	 * Creates the class project of the given name from a copy of the template: the class takes the
	 * name, the framework version and the schema of that version, and keeps the rest of the template.
	 *
	 * @return the new class design
	 * @throws FesaException if the project folder exists already, the template is no class design,
	 *             or the files cannot be written
	 */
	public static FesaDocument createClassProject(String className, Version fesaVersion, File workspaceRoot, FesaDocument template) throws FesaException {
		// The folder check comes before anything is read or written, so an existing project is
		// never touched.
		File projectRoot = newProjectRoot(workspaceRoot, className);
		FesaEntity entity = template.read();
		if (!(entity instanceof DesignClass)) {
			throw new FesaException(template + " is not a class design");
		}
		// The document path is relative to the project root, for example "src/MyClass.design"
		// under the new folder.
		FesaDocument design = new FesaDocument(projectRoot, FesaProjectUtils.getClassDocument(className).getPath());
		entity.setName(className);
		entity.setFesaVersion(fesaVersion);
		entity.setSchema(schema(DESIGN_SCHEMA, fesaVersion));
		write(projectRoot, design, entity, "Class " + className + " created from the template " + template.getName());
		return design;
	}

	/**
	 * Creates the deploy-unit project of the given name, in development at version 0.1.0 with one
	 * mixed executable, deploying the given classes (none if null).
	 *
	 * @return the new deploy unit
	 * @throws FesaException if the project folder exists already, a class cannot be read, or the
	 *             files cannot be written
	 */
	public static FesaDocument createDeployUnitProject(String duName, Version fesaVersion, File workspaceRoot, DesignClass[] classes) throws FesaException {
		// As for classes, this fails before anything is built or written if the folder exists.
		File projectRoot = newProjectRoot(workspaceRoot, duName);
		Document document;
		try {
			document = XmlUtils.buildDocument(NEW_DEPLOY_UNIT);
		} catch (Exception e) {
			throw new FesaException(e.getMessage(), e);
		}
		DeployUnit deployUnit = new DeployUnit(document);
		deployUnit.setName(duName);
		deployUnit.setFesaVersion(fesaVersion);
		deployUnit.setSchema(schema(DEPLOY_UNIT_SCHEMA, fesaVersion));
		Element executable = XmlUtils.getFirstChildElement(document.getDocumentElement(), "executable");
		// A null class array is treated as no classes, which gives a unit with only the mixed
		// executable.
		for (DesignClass designClass : classes == null ? new DesignClass[0] : classes) {
			Version version = designClass.getVersion();
			Element element = document.createElement("class");
			append(element, "class-name", designClass.getName());
			append(element, "class-major-version", String.valueOf(version.major));
			append(element, "class-minor-version", String.valueOf(version.minor));
			append(element, "class-tiny-version", String.valueOf(version.tiny));
			// Whitespace text nodes keep the written file indented. Each class ends with a newline
			// and tab so its closing tag lines up.
			element.appendChild(document.createTextNode("\n\t"));
			// Inserting every class before "executable" keeps the classes in array order, all
			// ahead of the executable.
			document.getDocumentElement().insertBefore(element, executable);
			document.getDocumentElement().insertBefore(document.createTextNode("\n\t"), executable);
		}
		FesaDocument deploy = new FesaDocument(projectRoot, LabConstants.SRC_FOLDER + File.separator + duName + LabConstants.DEPLOY_EXTENSION);
		write(projectRoot, deploy, deployUnit, "Deploy unit " + duName + " created");
		return deploy;
	}

	/** The schema of the installed framework version, as an absolute path. */
	private static File schema(String name, Version fesaVersion) {
		// An absolute, normalized path makes the schema reference independent of the process's
		// working directory.
		return ResourceLocator.getInstance().getModelResource(name, fesaVersion).toPath().toAbsolutePath().normalize().toFile();
	}

	private static File newProjectRoot(File workspaceRoot, String name) throws FesaException {
		File projectRoot = new File(workspaceRoot, name);
		if (projectRoot.exists()) {
			throw new FesaException("The project folder " + projectRoot + " exists already");
		}
		return projectRoot;
	}

	private static void write(File projectRoot, FesaDocument document, FesaEntity entity, String change) throws FesaException {
		try {
			// Creates the project folder together with its source folder.
			Files.createDirectories(document.getParentFile().toPath());
			document.write(entity);
			// The changelog starts with one line, the current date followed by the change text.
			Files.writeString(new File(projectRoot, CHANGELOG).toPath(), LocalDate.now() + " " + change + "\n");
		} catch (IOException e) {
			throw new FesaException("Could not create the project " + projectRoot + ": " + e.getMessage(), e);
		}
		LOGGER.info("{}: {}", change, document);
	}

	private static void append(Element parent, String tagName, String text) {
		Element child = parent.getOwnerDocument().createElement(tagName);
		child.setTextContent(text);
		// Each child is preceded by a newline and two tabs, one level deeper than the class
		// element.
		parent.appendChild(parent.getOwnerDocument().createTextNode("\n\t\t"));
		parent.appendChild(child);
	}
}
