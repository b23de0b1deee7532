package cern.fesa.control.creation;

import cern.fesa.control.configuration.LabConstants;

import java.io.File;

/**
 * The layout of the framework projects.
 */
public final class FesaProjectUtils {

	private FesaProjectUtils() {
	}

	/**
	 * Returns the class design of a class project, relative to the project's root:
	 * "src/&lt;project&gt;.design".
	 */
	public static File getClassDocument(String projectName) {
		// Relative to the project root: "Foo" gives the design file "Foo" plus the design
		// extension inside the source folder.
		return new File(LabConstants.SRC_FOLDER, projectName + LabConstants.DESIGN_EXTENSION);
	}
}
