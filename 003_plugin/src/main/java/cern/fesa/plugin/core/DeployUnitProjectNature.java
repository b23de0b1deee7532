package cern.fesa.plugin.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The nature of a deploy-unit project, whose src folder holds the deploy unit "&lt;project&gt;.deploy" and
 * whose src/test folders hold the instances of its FECs.
 */
public class DeployUnitProjectNature extends FesaProjectNature {

	/** The id of the nature, as plugin.xml registers it. */
	public static final String NATURE_ID = "cern.fesa.plugin.core.fesaDeployProjectNature";

	/**
	 * Gives the project the deploy-unit project nature.
	 */
	public static void addDeployUnitNature(IProject project, IProgressMonitor monitor) throws CoreException {
		// Does nothing when the project has the nature already. The id must be the one plugin.xml
		// registers, or the project is not recognised.
		addNature(project, NATURE_ID, monitor);
	}
}
