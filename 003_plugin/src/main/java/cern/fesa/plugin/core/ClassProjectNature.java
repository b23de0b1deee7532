package cern.fesa.plugin.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The nature of a class project, whose src folder holds the class design "&lt;project&gt;.design".
 */
public class ClassProjectNature extends FesaProjectNature {

	/** The id of the nature, as plugin.xml registers it. */
	public static final String NATURE_ID = "cern.fesa.plugin.core.fesaClassProjectNature";

	/**
	 * Gives the project the class project nature.
	 */
	public static void addClassNature(IProject project, IProgressMonitor monitor) throws CoreException {
		// Does nothing when the project has the nature already. The id must be the one plugin.xml
		// registers.
		addNature(project, NATURE_ID, monitor);
	}
}
