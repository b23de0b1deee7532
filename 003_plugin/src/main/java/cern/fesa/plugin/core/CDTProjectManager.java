package cern.fesa.plugin.core;

import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The C/C++ development tooling (CDT) side of the framework projects, whose code is C++ built with make.
 * Without CDT the make targets and include folders CDT would hold are files of the project, which the
 * build runs with make: "make.targets" (a target a line, "name=make arguments") and "make.includes" (a
 * make include setting INCLUDES, which the framework's make include passes to the compiler).
 */
public final class CDTProjectManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(CDTProjectManager.class);

	/** The natures that make a project a C and C++ project of CDT. */
	private static final String[] CDT_NATURES = { "org.eclipse.cdt.core.cnature", "org.eclipse.cdt.core.ccnature" };

	/** The file of a project holding its make targets. */
	private static final String MAKE_TARGETS = "make.targets";

	/** The file of a project naming the include folders of the classes it uses. */
	private static final String MAKE_INCLUDES = "make.includes";

	private static final String CLEAN_TARGET = "clean";

	private CDTProjectManager() {
	}

	/**
	 * Makes the project a C/C++ project: it gets CDT's C and C++ natures, and CDT makes its own settings
	 * (".cproject") when it first opens the project. Without CDT in the workbench, whose natures it
	 * would refuse, the project is left as it is.
	 */
	public static void configureCDTSettings(IProject project) throws CoreException {
		// Every nature is checked before any is added, so a project never gets just one of the
		// two.
		for (String nature : CDT_NATURES) {
			if (project.getWorkspace().getNatureDescriptor(nature) == null) {
				LOGGER.info("CDT is not installed: project {} is not made a C/C++ project", project.getName());
				return;
			}
		}
		for (String nature : CDT_NATURES) {
			FesaProjectNature.addNature(project, nature, null);
		}
		LOGGER.debug("Project {} is a C/C++ project", project.getName());
	}

	/**
	 * Sets the project's make targets: one for the CPU of this machine, named after it, building the project
	 * for it ("CPU=x86_64 all"), and "clean". The targets the user added to "make.targets" are kept.
	 */
	public static void configureMakeTargets(IProject project) throws FesaException {
		File file = new File(project.getLocation().toFile(), MAKE_TARGETS);
		// The existing targets are read so the user's own targets stay. The CPU target and "clean"
		// are always overwritten.
		Properties targets = loadMakeTargets(file);
		// For example, "x86_64" gives the line "x86_64=CPU=x86_64 all".
		String cpu = Platform.getOSArch();
		targets.setProperty(cpu, "CPU=" + cpu + " all");
		targets.setProperty(CLEAN_TARGET, CLEAN_TARGET);
		StringBuilder text = new StringBuilder("# Make targets of the project, run with make in its folder: name=make arguments\n");
		// Properties keep no order. Sorting by name makes the file the same for the same targets.
		new TreeMap<>(targets).forEach((name, arguments) -> text.append(name).append('=').append(arguments).append('\n'));
		write(file, text.toString());
	}

	/**
	 * Sets the include folders of the classes the project uses (those of a deploy unit, or those a class design
	 * relates to): their "src" and "generated/cpp" folders, in the workspace or in their release.
	 */
	public static void configureIncludes(IProject project) throws FesaException {
		File projectDir = project.getLocation().toFile();
		FesaEntity entity = PluginUtils.getFesaEntityFromProject(project);
		if (entity == null) {
			throw new FesaException("The project " + project.getName() + " is no class or deploy-unit project");
		}
		StringBuilder includes = new StringBuilder("# Include folders of the classes the project uses, set by the synchronization\nINCLUDES :=");
		// For a deploy unit this takes each class element; for a design, each child of
		// relationships.
		for (Element c : entity.getElements(entity instanceof DeployUnit ? "/deploy-unit/class" : "/equipment-model/relationships/*")) {
			DesignClassHeader header = new DesignClassHeader(c);
			// Class folders are looked up beside the project, in its parent folder.
			File folder = ClassProjectLocator.getClassFolder(projectDir.getParentFile(), header.getName(),
					new Version(header.getMajorVersion(), header.getMinorVersion(), header.getTinyVersion()));
			includes.append(" -I").append(new File(folder, "src")).append(" -I").append(new File(folder, "generated/cpp"));
		}
		// The file is rewritten as a whole. With no classes it holds just "INCLUDES :=".
		write(new File(projectDir, MAKE_INCLUDES), includes.append('\n').toString());
	}

	/**
	 * Returns the names of the project's make targets, sorted.
	 */
	public static Set<String> getMakeTargets(IProject project) throws FesaException {
		return new TreeSet<>(loadMakeTargets(new File(project.getLocation().toFile(), MAKE_TARGETS)).stringPropertyNames());
	}

	/**
	 * Returns the make arguments of the project's make target of the given name, a CPU or another target, with
	 * the number of parallel jobs of the preferences ("-j4 CPU=x86_64 all"); null if the project has no such
	 * target.
	 */
	public static String getMakeTargetArguments(IProject project, String cpu) throws FesaException {
		String arguments = loadMakeTargets(new File(project.getLocation().toFile(), MAKE_TARGETS)).getProperty(cpu);
		// An unset preference reads as 0.
		int threads = Activator.getDefault().getPreferenceStore().getInt("NB_BUILD_THREADS");
		// With 4 threads, "CPU=x86_64 all" becomes "-j4 CPU=x86_64 all". Zero or fewer threads add
		// no -j option.
		return arguments == null || threads <= 0 ? arguments : "-j" + threads + " " + arguments;
	}

	/** The make targets in the file; none if there is no file. */
	private static Properties loadMakeTargets(File file) throws FesaException {
		Properties targets = new Properties();
		// A missing file gives no targets rather than an error.
		if (file.isFile()) {
			// A Reader decodes UTF-8 here, where Properties.load on a byte stream would read
			// ISO-8859-1.
			try (Reader reader = Files.newBufferedReader(file.toPath())) {
				targets.load(reader);
			} catch (IOException e) {
				throw new FesaException("Could not read the make targets " + file + ": " + e.getMessage(), e);
			}
		}
		return targets;
	}

	private static void write(File file, String text) throws FesaException {
		try {
			// Writes UTF-8, the charset the targets are read with, and replaces any earlier
			// content.
			Files.writeString(file.toPath(), text);
		} catch (IOException e) {
			throw new FesaException("Could not write " + file + ": " + e.getMessage(), e);
		}
		LOGGER.debug("{} set", file);
	}
}
