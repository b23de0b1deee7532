package cern.fesa.control.resource;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locates the resources of the installed framework, one installation per framework version below
 * the framework location:
 *
 * <pre>
 * &lt;framework location&gt;/config/&lt;file&gt;                                configuration of the installation
 * &lt;framework location&gt;/&lt;version&gt;/fesa-model-gsi/xml/*.xsd                schemas of the documents
 * &lt;framework location&gt;/&lt;version&gt;/fesa-model-gsi/xml/templates/*.design  class templates
 * &lt;framework location&gt;/&lt;version&gt;/codegen-core/&lt;type&gt;/&lt;path&gt;          code generation resources
 * </pre>
 *
 * It also knows where the release puts the released classes. The one instance is a service:
 * {@link #getInstance()} gives the same object as {@link ServiceLocator#getService(Class)}.
 */
public class ResourceLocator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceLocator.class);

	private static final String CONFIGURATION_FOLDER = "config";

	private static final String MODEL_FOLDER = "fesa-model-gsi" + File.separator + "xml";

	private static final String TEMPLATES_FOLDER = MODEL_FOLDER + File.separator + "templates";

	private static final String CODEGEN_CORE_FOLDER = "codegen-core";

	private static final String DESIGN_EXTENSION = ".design";

	/**
	 * The kinds of code generation resources, each in its own folder.
	 */
	public enum ResourceType {
		/** XML resources: schemas, style sheets, templates. */
		XML("xml");

		/**
		 * Subfolder of "codegen-core" holding resources of this type.
		 */
		private final String folder;

		ResourceType(String folder) {
			this.folder = folder;
		}
	}

	private String frameworkLocation;

	private String classDeliveryPath;

	/**
	 * Returns the resource locator service.
	 */
	public static ResourceLocator getInstance() {
		return ServiceLocator.getService(ResourceLocator.class);
	}

	/**
	 * Returns the folder holding the framework installations, one folder per version.
	 */
	public String getFrameworkLocation() {
		return frameworkLocation;
	}

	public void setFrameworkLocation(String frameworkLocation) {
		this.frameworkLocation = frameworkLocation;
	}

	/**
	 * Returns the folder where the release puts the released classes, as
	 * "&lt;class&gt;/&lt;version&gt;/&lt;class&gt;.design".
	 */
	public String getClassDeliveryPath() {
		return classDeliveryPath;
	}

	public void setClassDeliveryPath(String classDeliveryPath) {
		this.classDeliveryPath = classDeliveryPath;
	}

	/**
	 * Returns the configuration file of the installation with the given name (it may not exist).
	 */
	public File getConfigurationResource(String fileName) {
		// Configuration lives once under the framework location, not per version.
		return new File(new File(frameworkLocation, CONFIGURATION_FOLDER), fileName);
	}

	/**
	 * Returns the code generation resource at the given path for the given framework version (it
	 * may not exist), for example "lab/deployment/FESA_FecTemplate.xslt" of type
	 * {@link ResourceType#XML}.
	 */
	public File getCodegenCoreResource(String relativePath, Version fesaVersion, ResourceType type) {
		// For example "<framework
		// location>/<version>/codegen-core/xml/lab/deployment/FESA_FecTemplate.xslt".
		File folder = new File(new File(getVersionLocation(fesaVersion), CODEGEN_CORE_FOLDER), type.folder);
		return new File(folder, relativePath);
	}

	/**
	 * Returns the framework versions installed in the framework location (its folders named as a
	 * version), the newest first.
	 */
	public List<Version> getFesaVersions() {
		List<Version> versions = new ArrayList<>();
		// listFiles gives null when the framework location is not a readable folder, which yields
		// an empty list.
		File[] folders = new File(frameworkLocation).listFiles(File::isDirectory);
		for (File folder : folders == null ? new File[0] : folders) {
			try {
				// Folders whose names Version rejects are skipped, so other folders beside the
				// installations are not listed as versions.
				versions.add(new Version(folder.getName()));
			} catch (FesaException e) {
				LOGGER.trace("{} is no framework version", folder);
			}
		}
		// Newest first, built from greaterThan alone. Versions where neither is greater compare as
		// equal. For example, 7.3.0 sorts before 7.2.1.
		versions.sort((a, b) -> a.greaterThan(b) ? -1 : b.greaterThan(a) ? 1 : 0);
		return versions;
	}

	/**
	 * Returns the document model resource of the given framework version with the given name (it
	 * may not exist), for example the schema of the class designs "design-gsi.xsd".
	 */
	public File getModelResource(String fileName, Version fesaVersion) {
		return new File(new File(getVersionLocation(fesaVersion), MODEL_FOLDER), fileName);
	}

	/**
	 * Returns the class templates of the given framework version, sorted by name; the first is the
	 * default one.
	 *
	 * @throws FesaException if the version is not installed or has no class template
	 */
	public List<FesaDocument> getDesignClassTemplates(Version fesaVersion) throws FesaException {
		File versionLocation = getVersionLocation(fesaVersion);
		// Checked first, so a version that is not installed is reported apart from an installation
		// without templates.
		if (!versionLocation.isDirectory()) {
			throw new FesaException("Framework version " + fesaVersion + " is not installed in " + frameworkLocation);
		}
		File folder = new File(versionLocation, TEMPLATES_FOLDER);
		File[] files = folder.listFiles((dir, name) -> name.endsWith(DESIGN_EXTENSION));
		// Null means the templates folder is missing; empty means it holds no ".design" file. Both
		// are errors.
		if (files == null || files.length == 0) {
			throw new FesaException("No class template for framework version " + fesaVersion + " in " + folder);
		}
		// Sorted by path so the order is stable; callers take the first as the default template.
		Arrays.sort(files);
		List<FesaDocument> templates = new ArrayList<>();
		for (File file : files) {
			templates.add(new FesaDocument(file));
		}
		LOGGER.debug("Class templates of framework version {}: {}", fesaVersion, templates);
		return templates;
	}

	private File getVersionLocation(Version fesaVersion) {
		// An installation folder must be named exactly as Version.toString().
		return new File(frameworkLocation, fesaVersion.toString());
	}
}
