package cern.fesa.plugin.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The C/C++ development tooling (CDT) side of the framework projects, whose code is C++ built with make.
 */
public final class CDTProjectManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(CDTProjectManager.class);

	/** The natures that make a project a C and C++ project of CDT. */
	private static final String[] CDT_NATURES = { "org.eclipse.cdt.core.cnature", "org.eclipse.cdt.core.ccnature" };

	private CDTProjectManager() {
	}

	/**
	 * Makes the project a C/C++ project: it gets CDT's C and C++ natures, and CDT makes its own settings
	 * (".cproject") when it first opens the project. Without CDT in the workbench, whose natures it
	 * would refuse, the project is left as it is.
	 */
	public static void configureCDTSettings(IProject project) throws CoreException {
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
}
