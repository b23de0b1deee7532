package cern.fesa.control.release;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The release manager of the lab, a Spring bean: it holds the release environments and the current
 * one, both set in the bean file, and releases into the release location of the current one. The
 * delivery folders are those of {@link LabConstants}, their base "/common/export/fesa/" being the
 * environment's release location:
 * <ul>
 * <li>a class: "fesa-equipment/&lt;class&gt;/&lt;version&gt;/" with its design, its generated
 * schemas ("generated/xml/"), its library for each CPU ("build/lib/&lt;cpu&gt;/", as its project
 * builds it) and its headers ("include/", with their folders below "src/" and "generated/cpp/");</li>
 * <li>a deploy unit on a FEC: "local/&lt;fec&gt;/" with its executables, their start scripts, the
 * FEC configuration files of its framework version (from "global/etc/fesa/&lt;version&gt;/"), its
 * instances of the FEC ("src/test/&lt;fec&gt;/DeviceData*.instance" of its project), the marker
 * "DEV_FEC" in the Development environment, and a line in the FEC's "FESA_software.versions".</li>
 * </ul>
 * Files are installed with the install command of {@link LabParameters}, and what is released is
 * recorded in the release database that {@link LabReleaseDBInfos} reads: classes, deploy units with
 * their classes, and the devices of each deploy unit on each FEC.
 */
public class LabReleaseManager implements ReleaseManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabReleaseManager.class);

	/** The release database, as {@link LabReleaseDBInfos} reads it. */
	private static final String RELEASE_DATABASE_URL = "http://release-db.example:8080/csco-data/v1/fesa/";

	private static final String CLASS_RESOURCE = "equipment-model/";

	private static final String DEPLOY_UNIT_RESOURCE = "deploy-unit/";

	private static final String INSTANCE_RESOURCE = "instance-unit/";

	private static final String INCLUDE_FOLDER = "include";

	private List<ReleaseEnvironment> releaseEnvironments;

	private ReleaseEnvironment currentReleaseEnvironment;

	private BuildManager buildManager;

	@Override
	public ReleaseEnvironment getCurrentReleaseEnvironment() {
		return currentReleaseEnvironment;
	}

	@Override
	public void setCurrentReleaseEnvironment(ReleaseEnvironment environment) {
		this.currentReleaseEnvironment = environment;
	}

	@Override
	public List<ReleaseEnvironment> getReleaseEnvironments() {
		return releaseEnvironments;
	}

	public void setReleaseEnvironments(List<ReleaseEnvironment> releaseEnvironments) {
		this.releaseEnvironments = releaseEnvironments;
	}

	public void setBuildManager(BuildManager buildManager) {
		this.buildManager = buildManager;
	}

	/** Where the explorer's zip files are released, a setting. */
	private String navigatorReleaseLocation = LabConstants.FEX_ZIP_FILE_LOCATION;

	public void setNavigatorReleaseLocation(String navigatorReleaseLocation) {
		this.navigatorReleaseLocation = navigatorReleaseLocation;
	}

	/**
	 * Copies the explorer's zip file of the instance, "&lt;deploy unit&gt;_&lt;FEC&gt;.zip" in its FEC
	 * folder (the deploy-unit project holds the FEC folder in src/test), into the release location,
	 * replacing an earlier one.
	 */
	@Override
	public void releaseNavigator(FesaDocument instanceDoc) throws FesaException {
		File fec = instanceDoc.getParentFile();
		// The FEC folder is "<project>/src/test/<fec>", so its third parent is the project. For
		// example, ".../Dep/src/test/fec1/DeviceData_x.instance" gives "Dep_fec1.zip".
		File deployUnit = fec.getParentFile().getParentFile().getParentFile();
		File zipFile = new File(fec, deployUnit.getName() + "_" + fec.getName() + ".zip");
		if (!zipFile.isFile()) {
			throw new FesaException("No zip file for the FEX to release: " + zipFile + " was not prepared");
		}
		try {
			// createDirectories also succeeds when the folder already exists.
			Path target = Files.createDirectories(Path.of(navigatorReleaseLocation)).resolve(zipFile.getName());
			Files.copy(zipFile.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
			LOGGER.info("FEX zip file {} released to {}", zipFile, target);
		} catch (IOException e) {
			throw new FesaException("Could not release " + zipFile + " to " + navigatorReleaseLocation + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the class delivery path of the resource locator.
	 */
	@Override
	public String getClassReleasePath() {
		return ResourceLocator.getInstance().getClassDeliveryPath();
	}

	@Override
	public void release(FesaDocument document, String cpu, String buildArguments, String fec, boolean rtUsage) throws FesaException {
		// An empty FEC name means no FEC. A class is then released as usual, while a deploy unit
		// is refused.
		release(document, cpu, buildArguments, fec.isEmpty() ? List.of() : List.of(fec), rtUsage);
	}

	/**
	 * Builds the project, unless {@link LabParameters#DONT_COMPILE_SOURCES}, then delivers a class,
	 * or records a deploy unit in the release database (which refuses one whose classes it does not
	 * hold) and delivers it on each FEC. With {@link LabParameters#EXPORT_TO_DATABASE} the document,
	 * and the instances of a deploy unit, are also exported to the configuration database.
	 */
	@Override
	public void release(FesaDocument document, String cpu, String buildArguments, List<String> fecs, boolean rtUsage) throws FesaException {
		FesaEntity entity = document.read();
		// Both checks run before the build, so a wrong document or a deploy unit without a FEC
		// fails before anything is compiled.
		if (!(entity instanceof DesignClass) && !(entity instanceof DeployUnit)) {
			throw new FesaException(document.getName() + " is neither a class design nor a deploy unit: it is not released");
		}
		if (entity instanceof DeployUnit && fecs.isEmpty()) {
			throw new FesaException("The deploy unit " + entity.getName() + " is released on a FEC, and none is given");
		}
		File project = document.getProjectPath();
		if (!LabParameters.DONT_COMPILE_SOURCES) {
			// Build arguments are required only when building. With DONT_COMPILE_SOURCES, null is
			// accepted.
			if (buildArguments == null) {
				throw new FesaException("No build arguments for CPU " + cpu + " in " + project.getName() + ": synchronize it first");
			}
			buildManager.build(project, buildArguments);
		}
		LOGGER.info("Releasing {} {} for CPU {} into {}", entity.getName(), entity.getVersion(), cpu, currentReleaseEnvironment.getName());
		// Export happens before delivery, so a refusal by the configuration database stops the
		// release before any file is installed.
		if (LabParameters.EXPORT_TO_DATABASE) {
			export(document);
		}
		if (entity instanceof DesignClass) {
			deliverClass(project, document, (DesignClass) entity, cpu);
		} else {
			DeployUnit deployUnit = (DeployUnit) entity;
			// The deploy unit is recorded once, before any FEC. If the release database refuses
			// it, no file is installed on any FEC.
			recordDeployUnit(deployUnit);
			for (String fec : fecs) {
				deliverDeployUnit(project, document, deployUnit, cpu, fec, rtUsage);
			}
		}
	}

	@Override
	public List<FesaDocument> sortForRelease(List<FesaDocument> documents) {
		List<FesaDocument> classes = new ArrayList<>();
		List<FesaDocument> deployUnits = new ArrayList<>();
		List<FesaDocument> others = new ArrayList<>();
		for (FesaDocument document : documents) {
			(document.isDesignClass() ? classes : document.getName().endsWith(LabConstants.DEPLOY_EXTENSION) ? deployUnits : others).add(document);
		}
		// The LinkedHashMap keeps the given order, so among the classes that are free to go, the
		// earliest given goes first.
		Map<FesaDocument, String> names = new LinkedHashMap<>();
		Map<FesaDocument, List<String>> relatedClasses = new HashMap<>();
		for (FesaDocument document : classes) {
			try {
				DesignClass design = document.read();
				names.put(document, design.getName());
				relatedClasses.put(document, getNames(getRelatedClasses(design)));
			} catch (FesaException e) {
				LOGGER.warn("{} is sorted without its relations: {}", document.getName(), e.getMessage());
				// An unreadable class is named by its file name and has no relations, so it never
				// waits for another class.
				names.put(document, document.getName());
				relatedClasses.put(document, List.of());
			}
		}
		// each time, the first class none of whose related classes is still to come (the first one left
		// if they relate in a circle)
		List<FesaDocument> sorted = new ArrayList<>();
		while (!names.isEmpty()) {
			// A class waits only for related classes still in this batch, matched by name. For
			// example, given A then B where A relates to B, B is placed first and then A.
			FesaDocument next = names.keySet().stream().filter(d -> relatedClasses.get(d).stream().noneMatch(names::containsValue))
					.findFirst().orElse(names.keySet().iterator().next());
			sorted.add(next);
			names.remove(next);
		}
		sorted.addAll(deployUnits);
		sorted.addAll(others);
		return sorted;
	}

	/**
	 * Returns the classes the class relates to: its parent, and the classes it associates with or
	 * is composed of.
	 */
	static List<DesignClassHeader> getRelatedClasses(DesignClass design) throws FesaException {
		List<DesignClassHeader> classes = new ArrayList<>();
		// Every child of relationships counts as a related class.
		for (Element relation : design.getElements("/equipment-model/relationships/*")) {
			classes.add(new DesignClassHeader(relation));
		}
		return classes;
	}

	/**
	 * Returns the library of the given version of a class for the CPU in the current release
	 * environment; it exists if that class is released there for the CPU.
	 */
	File getReleasedLibrary(String className, String version, String cpu) {
		// The library's path below the class folder is the same as in the project:
		// "build/lib/<cpu>/<library name><class><extension>".
		return new File(new File(classFolder(LabConstants.LIBS_CLASS_FOLDER, className, version), builtLibraryPath(cpu)),
				LabConstants.FESA_LIBRARY_NAME + className + LabConstants.FESA_LIBRARY_EXTENSION);
	}

	private void deliverClass(File project, FesaDocument document, DesignClass design, String cpu) throws FesaException {
		String name = design.getName();
		String version = design.getVersion().toString();
		// This path is relative; it is resolved against the project when installed.
		File builtLibrary = new File(builtLibraryPath(cpu), LabConstants.FESA_LIBRARY_NAME + name + LabConstants.FESA_LIBRARY_EXTENSION);
		File xmlFolder = classFolder(LabConstants.XML_CLASS_FOLDER, name, version);
		File includeFolder = classFolder(LabConstants.INCLUDES_CLASS_FOLDER, name, version);
		File generatedXml = new File(new File(project, LabConstants.GENERATED_FOLDER), LabConstants.XML_FOLDER);
		install(new File(project, builtLibrary.getPath()), getReleasedLibrary(name, version, cpu));
		install(document, new File(xmlFolder, document.getName()));
		for (File schema : list(generatedXml, ".xsd")) {
			// Schemas keep their path relative to the project, so they land below "generated/xml/"
			// inside the class's xml folder.
			install(schema, new File(xmlFolder, project.toPath().relativize(schema.toPath()).toString()));
		}
		// Headers are installed into the include folder, keeping their sub-folders below "src" or
		// "generated/cpp".
		for (String root : List.of(LabConstants.SRC_FOLDER, LabConstants.GENERATED_FOLDER + File.separator + LabConstants.CPP_FOLDER)) {
			File folder = new File(project, root);
			for (File header : list(folder, LabConstants.H_EXTENSION)) {
				install(header, new File(includeFolder, folder.toPath().relativize(header.toPath()).toString()));
			}
		}
		// The group is changed after the files are installed, so that it covers them.
		LabUtils.changeGroupTo(classFolder(LabConstants.LIBS_CLASS_FOLDER, name, version), LabParameters.INSTALL_GROUP, true);
		// A LinkedHashMap keeps the fields in this order in the form body.
		Map<String, String> record = new LinkedHashMap<>();
		record.put("name", name);
		record.put("majorVersion", String.valueOf(design.getVersion().major));
		record.put("minorVersion", String.valueOf(design.getVersion().minor));
		record.put("tinyVersion", String.valueOf(design.getVersion().tiny));
		record.put("fesaVersion", design.getFesaVersion().toString());
		record.put("state", currentReleaseEnvironment.getName());
		// The description names the system user running the release.
		record.put("description", "released by " + System.getProperty("user.name"));
		post(CLASS_RESOURCE, form(record));
		LOGGER.info("Class {} {} released for CPU {} into {}", name, version, cpu, xmlFolder);
	}

	private void recordDeployUnit(DeployUnit deployUnit) throws FesaException {
		List<String> classes = new ArrayList<>();
		for (DesignClassHeader c : deployUnit.getClasses()) {
			// Each class is written as "<name> <major>.<minor>.<tiny>", e.g. "MyClass 1.2.3".
			classes.add(c.getName() + " " + c.getMajorVersion() + "." + c.getMinorVersion() + "." + c.getTinyVersion());
		}
		Map<String, String> record = new LinkedHashMap<>();
		record.put("name", deployUnit.getName());
		record.put("version", deployUnit.getVersion().toString());
		record.put("frameworkVersion", deployUnit.getFesaVersion().toString());
		record.put("state", currentReleaseEnvironment.getName());
		record.put("description", "released by " + System.getProperty("user.name"));
		// Classes are joined by commas, e.g. "A 1.0.0,B 2.1.0".
		record.put("classes", String.join(",", classes));
		post(DEPLOY_UNIT_RESOURCE, form(record));
	}

	private void deliverDeployUnit(File project, FesaDocument document, DeployUnit deployUnit, String cpu, String fec, boolean rtUsage)
			throws FesaException {
		String name = deployUnit.getName();
		List<File> instances = LabUtils.findInstanceFiles(new File(new File(new File(project, LabConstants.SRC_FOLDER), LabConstants.TEST_FOLDER), fec));
		// A FEC without instances is refused before anything is exported or installed there.
		if (instances.isEmpty()) {
			throw new FesaException("The deploy unit " + name + " has no instance on the FEC " + fec + " (" + LabConstants.SRC_FOLDER + "/"
					+ LabConstants.TEST_FOLDER + "/" + fec + "/" + LabConstants.FESA_INSTANCE_FILE_NAME_PREFIX + "*" + LabConstants.INSTANCE_EXTENSION + ")");
		}
		if (LabParameters.EXPORT_TO_DATABASE) {
			for (File instance : instances) {
				export(new FesaDocument(instance));
			}
		}
		// releasePath moves this path from the fixed delivery base into the current environment's
		// release location.
		File fecFolder = releasePath(LabConstants.EXPORT4FEC_FOLDER_BASE + LabConstants.EXPORT4FEC_FOLDER_LOCAL + File.separator + fec, Map.of());
		File binaries = new File(project, LabConstants.BUILD_FOLDER + File.separator + LabConstants.BIN_FOLDER + File.separator + cpu);
		// Each child of the executable element is one part. An unknown part name stops the
		// delivery with an exception, after the parts before it have been installed.
		for (Element part : deployUnit.getElements("/deploy-unit/" + LabConstants.EXECUTABLE + "/*")) {
			String suffix = executableSuffix(part.getNodeName());
			install(new File(binaries, name + suffix), new File(fecFolder, name + suffix));
			// 775 gives read, write and execute to owner and group, and read and execute to
			// others.
			LabUtils.makeFileExecutable(new File(fecFolder, name + suffix).getPath(), "775");
			Map<String, String> parameters = Map.of(LabConstants.DEPLOYUNIT_NAME_REPLACEMENT, name, LabConstants.DEPLOYUNIT_EXECUTABLE_REPLACEMENT, suffix);
			// The script name comes from the RUN_SCRIPT_NAME template with the deploy-unit name
			// and suffix put in. The script is written into the project's build folder and then
			// installed.
			File script = new File(binaries, StringUtils.replaceParameters(LabConstants.RUN_SCRIPT_NAME, parameters));
			writeRunScript(deployUnit, parameters, rtUsage, script);
			install(script, new File(fecFolder, script.getName()));
			LabUtils.makeFileExecutable(new File(fecFolder, script.getName()).getPath(), "775");
		}
		Map<String, String> version = Map.of(LabConstants.DELIVERY_PATH_FESA_VERSION, deployUnit.getFesaVersion().toString());
		// Configuration and message files come from the folders of the deploy unit's framework
		// version.
		File configuration = releasePath(LabConstants.FESA_CFG_LOCATION + LabConstants.FESA_CFG_FILE_LOCATION, version);
		File messages = releasePath(LabConstants.FESA_MSG_FILE_LOCATION, version);
		install(new File(configuration, LabConstants.FESA_RDA_CFG_FILE_NAME), new File(fecFolder, LabConstants.RDA_CFG_FILE_NAME));
		install(new File(configuration, LabConstants.FESA_LOG_CFG_FILE_NAME), new File(fecFolder, LabConstants.LOG_CFG_FILE_NAME));
		install(new File(configuration, LabConstants.FESA_FEC_CFG_FILE_NAME), new File(fecFolder, LabConstants.FEC_CFG_FILE_NAME));
		install(new File(messages, LabConstants.FESA_MSG_FILE_NAME), new File(fecFolder, LabConstants.MSG_FILE_NAME));
		install(new File(messages, LabConstants.FESA_MSG_GSI_FILE_NAME), new File(fecFolder, LabConstants.MSG_GSI_FILE_NAME));
		for (File instance : instances) {
			install(instance, new File(fecFolder, instance.getName()));
		}
		// The marker exists only in the Development environment. Otherwise it is deleted, so a
		// marker left from an earlier release does not remain.
		File developmentMarker = new File(fecFolder, LabConstants.FEC_DEVELOPMENT_STATE_FILE_NAME);
		try {
			if (LabConstants.STATE_DEVELOPMENT.equals(currentReleaseEnvironment.getName())) {
				developmentMarker.createNewFile();
			} else {
				Files.deleteIfExists(developmentMarker.toPath());
			}
		} catch (IOException e) {
			throw new FesaException("Could not mark the state of the FEC in " + developmentMarker, e);
		}
		LabUtils.changeGroupTo(fecFolder, LabParameters.INSTALL_GROUP, true);
		// the versions file of the FEC is kept in its folder of /common/export/fesa/local
		createDirectory(new File(LabConstants.EXPORT4FEC_FOLDER_BASE + LabConstants.EXPORT4FEC_FOLDER_LOCAL + File.separator + fec));
		new LabUtils().editFECversionsTextFile(document, cpu, fec);
		// Devices are recorded only after every file is installed, so a failed delivery records
		// none.
		recordDevices(deployUnit, fec, instances);
		LOGGER.info("Deploy unit {} {} released for CPU {} on FEC {} into {}", name, deployUnit.getVersion(), cpu, fec, fecFolder);
	}

	/**
	 * Records the devices of the instances of the deploy unit on the FEC, replacing those held.
	 */
	private void recordDevices(DeployUnit deployUnit, String fec, List<File> instances) throws FesaException {
		Map<String, String> classVersions = new HashMap<>();
		for (DesignClassHeader c : deployUnit.getClasses()) {
			// The version is "major.minor.tiny". A device of a class the deploy unit does not list
			// gets an empty version.
			classVersions.put(c.getName(), c.getMajorVersion() + "." + c.getMinorVersion() + "." + c.getTinyVersion());
		}
		StringBuilder devices = new StringBuilder();
		for (File file : instances) {
			InstantiationClass instance = new FesaDocument(file).read();
			for (Element device : instance.getAllDeviceElements()) {
				// A device element's parent is named after its class.
				String className = device.getParentNode().getNodeName();
				Element configuration = XmlUtils.getFirstChildElement(device, "configuration");
				Map<String, String> record = new LinkedHashMap<>();
				record.put("deviceName", device.getAttribute("name"));
				record.put("serverName", instance.getServerName());
				record.put("classname", className);
				record.put("classversion", classVersions.getOrDefault(className, ""));
				record.put("fecname", fec);
				for (String field : List.of("accelerator", "acceleratorZone", "timingDomain")) {
					// A missing configuration section or field is recorded as an empty value.
					Element value = configuration == null ? null : XmlUtils.getFirstChildElement(configuration, field);
					record.put(field, value == null ? "" : value.getAttribute("value"));
				}
				// The body has one form-encoded line per device. With no devices it is empty.
				devices.append(form(record)).append('\n');
			}
		}
		post(INSTANCE_RESOURCE + deployUnit.getName() + "/" + fec + "/device/", devices.toString());
	}

	/**
	 * Makes the start script of an executable of the deploy unit from the lab's run script template
	 * of its framework version.
	 */
	private static void writeRunScript(DeployUnit deployUnit, Map<String, String> parameters, boolean rtUsage, File script) throws FesaException {
		// The template is the one for the deploy unit's framework version.
		File template = ResourceLocator.getInstance().getCodegenCoreResource(LabConstants.RUN_SCRIPT_TEMPLATE, deployUnit.getFesaVersion(),
				ResourceLocator.ResourceType.XML);
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(template));
			parameters.forEach(transformer::setParameter);
			// RT_USAGE is passed as "true" or "false", next to the name and suffix parameters.
			transformer.setParameter("RT_USAGE", String.valueOf(rtUsage));
			transformer.transform(new DOMSource(deployUnit.getXmlDocument()), new StreamResult(script));
		} catch (Exception e) {
			throw new FesaException("Could not make the start script " + script.getName() + " from " + template, e);
		}
	}

	/**
	 * Exports the document to the configuration database of the current environment.
	 */
	private static void export(FesaDocument document) throws FesaException {
		// A false answer is turned into an exception, so callers never continue after a refusal.
		if (!ServiceLocator.getService(DataBaseManager.class).export(document)) {
			throw new FesaException("The configuration database refused " + document.getName());
		}
	}

	/**
	 * Installs a file into the target file, creating the target's folder first.
	 */
	private static void install(File from, File to) throws FesaException {
		// The target's folder is made first, because the copy does not create it.
		createDirectory(to.getParentFile());
		try {
			LabUtils.copyFile(from.getAbsolutePath(), to.getAbsolutePath());
		} catch (Exception e) {
			throw new FesaException("Could not install " + from + " into " + to, e);
		}
	}

	private static void createDirectory(File folder) throws FesaException {
		// A null return means the folder could not be created.
		if (!folder.isDirectory() && LabUtils.createDirectoryRecursively2(folder.getAbsolutePath()) == null) {
			throw new FesaException("Could not create the folder " + folder);
		}
	}

	/**
	 * The folder of a class of the given template of {@link LabConstants}, in the current
	 * environment.
	 */
	private File classFolder(String template, String className, String version) {
		return releasePath(template, Map.of(LabConstants.DELIVERY_PATH_FESA_CLASS_NAME, className, LabConstants.DELIVERY_PATH_FESA_CLASS_VERSION, version));
	}

	/**
	 * The path of the given template with its parameters, the delivery base "/common/export/fesa/"
	 * replaced by the release location of the current environment.
	 */
	private File releasePath(String template, Map<String, String> parameters) {
		String path = StringUtils.replaceParameters(template, parameters);
		String location = ((LabReleaseEnvironment) currentReleaseEnvironment).getReleaseLocation();
		// Only paths under the delivery base are moved; others stay as given. For example, with
		// location "/r", "/common/export/fesa/local/fec1" becomes "/r/local/fec1".
		if (path.startsWith(LabConstants.EXPORT4FEC_FOLDER_BASE)) {
			path = new File(location, path.substring(LabConstants.EXPORT4FEC_FOLDER_BASE.length())).getPath();
		}
		return new File(path);
	}

	/** Where a project's build puts its class library for the CPU: "build/lib/&lt;cpu&gt;". */
	private static String builtLibraryPath(String cpu) {
		// The path is relative to the project.
		return LabConstants.BUILD_FOLDER + File.separator + LabConstants.LIBRARY_NAME + File.separator + cpu;
	}

	/** The suffix of the executable of a part ("mixed", "server" or "rt") of a deploy unit. */
	private static String executableSuffix(String part) throws FesaException {
		switch (part) {
		case LabConstants.EXECUTABLE_MIXED:
			return LabConstants.EXECUTABLE_MIXED_NAME;
		case LabConstants.EXECUTABLE_SERVER:
			return LabConstants.EXECUTABLE_SERVER_NAME;
		case LabConstants.EXECUTABLE_RT:
			return LabConstants.EXECUTABLE_RT_NAME;
		default:
			throw new FesaException("Unknown executable " + part);
		}
	}

	private static List<String> getNames(List<DesignClassHeader> classes) throws FesaException {
		List<String> names = new ArrayList<>();
		for (DesignClassHeader c : classes) {
			names.add(c.getName());
		}
		return names;
	}

	/** The files with the given ending in the folder and its sub-folders, sorted; none if it does not exist. */
	private static List<File> list(File folder, String ending) throws FesaException {
		if (!folder.isDirectory()) {
			return List.of();
		}
		try (Stream<Path> files = Files.walk(folder.toPath())) {
			// The result is sorted so installation order does not depend on the file system. Only
			// regular files whose paths end with the ending are kept.
			return files.filter(f -> f.toString().endsWith(ending) && Files.isRegularFile(f)).sorted().map(Path::toFile).toList();
		} catch (IOException e) {
			throw new FesaException("Could not list " + folder, e);
		}
	}

	private static String form(Map<String, String> fields) {
		StringBuilder form = new StringBuilder();
		// Keys are added as they are, and values are URL-encoded as UTF-8. For example, {name=A,
		// description=released by x} gives "name=A&description=released+by+x".
		fields.forEach((key, value) -> form.append(form.length() > 0 ? "&" : "").append(key).append('=')
				.append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
		return form.toString();
	}

	/**
	 * Posts a record to the resource of the release database.
	 *
	 * @throws FesaException if the database cannot be reached or refuses the record
	 */
	private static void post(String resource, String body) throws FesaException {
		String url = RELEASE_DATABASE_URL + resource;
		try {
			HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// Reading the status completes the request. Connection failures surface here or while
			// writing, as IOException.
			int status = connection.getResponseCode();
			// getErrorStream is used for statuses of 400 and above. It may be null, which is read
			// as an empty answer.
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// Any status of 300 or more refuses the record, and the server's answer is put in
				// the message.
				if (status >= 300) {
					throw new FesaException("The release database refused the record of " + resource + ": " + answer);
				}
				LOGGER.info("Recorded in the release database: {} {}", resource, answer);
			}
		} catch (IOException e) {
			// Only I/O failures reach this point. A refusal is already a FesaException and passes
			// through.
			throw new FesaException("Could not reach the release database " + url + ": " + e.getMessage(), e);
		}
	}
}
