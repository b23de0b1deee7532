package cern.fesa.control.resource;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the classes: the class projects of the workspace ("&lt;workspace&gt;/&lt;class&gt;/src/&lt;class&gt;.design")
 * and the released classes, which the release puts in the class delivery path of the
 * {@link ResourceLocator} as "&lt;class&gt;/&lt;version&gt;/&lt;class&gt;.design".
 */
public final class ClassProjectLocator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClassProjectLocator.class);

	private static final String SOURCE_FOLDER = "src";

	private static final String DESIGN_EXTENSION = ".design";

	private ClassProjectLocator() {
	}

	/**
	 * Returns the names of the class projects in the workspace, sorted, in a list the caller may
	 * extend.
	 */
	public static List<String> getLocalClassNames(File workspaceRoot) {
		List<String> names = new ArrayList<>();
		for (String name : list(workspaceRoot)) {
			// Only folders holding "src/<name>.design" count, so other projects in the workspace
			// are left out. The order is the sorted order of list().
			if (getLocalDesign(workspaceRoot, name).isFile()) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Returns the names of the released classes, sorted.
	 */
	public static List<String> getReleasedClassNames() {
		return list(getDeliveryFolder());
	}

	/**
	 * Returns the versions of the class: the one of its workspace project, if any, then the
	 * released ones, without repetition.
	 */
	public static List<Version> getClassVersions(File workspaceRoot, String className) {
		List<Version> versions = new ArrayList<>();
		File localDesign = getLocalDesign(workspaceRoot, className);
		if (localDesign.isFile()) {
			// A local design that cannot be read is only logged, so the released versions are
			// still listed.
			try {
				versions.add(new FesaDocument(localDesign).<DesignClass>read().getVersion());
			} catch (FesaException e) {
				LOGGER.warn("No version of the class project {}: {}", className, e.getMessage());
			}
		}
		for (String folder : list(new File(getDeliveryFolder(), className))) {
			try {
				// Folders whose names Version rejects are skipped.
				Version version = new Version(folder);
				// The workspace version comes first, and a release with an equal version is not
				// added again.
				if (!versions.contains(version)) {
					versions.add(version);
				}
			} catch (FesaException e) {
				LOGGER.debug("Not a released version of {}: {}", className, folder);
			}
		}
		return versions;
	}

	/**
	 * Returns the design of the given version of the class: the one of its workspace project if
	 * that has this version, else the released one.
	 *
	 * @throws FesaException if neither exists
	 */
	public static FesaDocument getClassDesign(File workspaceRoot, String className, Version version) throws FesaException {
		FesaDocument localDesign = new FesaDocument(getLocalDesign(workspaceRoot, className));
		// The local design is read only when it is a file. If it cannot be read, this throws
		// rather than falling back to the release.
		if (localDesign.isFile() && localDesign.<DesignClass>read().getVersion().equals(version)) {
			return localDesign;
		}
		// The release folder is named by Version.toString(), for example
		// "<delivery>/<class>/1.2.3/<class>.design".
		FesaDocument releasedDesign = new FesaDocument(new File(new File(getDeliveryFolder(), className), version.toString()),
				className + DESIGN_EXTENSION);
		if (!releasedDesign.isFile()) {
			throw new FesaException("Class " + className + " " + version + " is neither in the workspace nor released");
		}
		return releasedDesign;
	}

	/**
	 * Returns the folder of the given version of the class: its project in the workspace if that
	 * has this version, else the folder of its release.
	 *
	 * @throws FesaException if neither exists
	 */
	public static File getClassFolder(File workspaceRoot, String className, Version version) throws FesaException {
		FesaDocument design = getClassDesign(workspaceRoot, className, version);
		// A workspace match gives the project root ("<workspace>/<class>"), not its "src" folder.
		// A release gives the version folder holding the design.
		return design.equals(getLocalDesign(workspaceRoot, className)) ? new File(workspaceRoot, className) : design.getParentFile();
	}

	private static File getLocalDesign(File workspaceRoot, String className) {
		return new File(new File(new File(workspaceRoot, className), SOURCE_FOLDER), className + DESIGN_EXTENSION);
	}

	private static File getDeliveryFolder() {
		return new File(ResourceLocator.getInstance().getClassDeliveryPath());
	}

	/**
	 * Returns the names of the folders in the folder, sorted; none if it does not exist.
	 */
	private static List<String> list(File folder) {
		// File.list gives null for a missing or unreadable folder, which yields an empty list.
		// Plain files are filtered out.
		String[] names = folder.list((dir, name) -> new File(dir, name).isDirectory());
		List<String> list = new ArrayList<>();
		if (names != null) {
			Arrays.sort(names);
			list.addAll(Arrays.asList(names));
		}
		return list;
	}
}
