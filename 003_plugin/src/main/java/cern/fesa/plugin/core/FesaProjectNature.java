package cern.fesa.plugin.core;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The nature of a framework project, telling a class project from a deploy-unit project. The natures have
 * no builder, so configuring and deconfiguring a project does nothing.
 */
public abstract class FesaProjectNature implements IProjectNature {

	private IProject project;

	/**
	 * Returns the kind of framework project the given project is, from its nature.
	 */
	public static ProjectType getProjectType(IProject project) throws CoreException, FesaException {
		// The class nature is checked first, so a project with both natures counts as a class
		// project.
		if (project.hasNature(ClassProjectNature.NATURE_ID)) {
			return ProjectType.CLASS_PROJECT;
		}
		if (project.hasNature(DeployUnitProjectNature.NATURE_ID)) {
			return ProjectType.DEPLOY_UNIT_PROJECT;
		}
		throw new FesaException("Project " + project.getName() + " is not a class or deploy-unit project");
	}

	/**
	 * Adds the nature with the given id to the project, unless it has it already.
	 */
	protected static void addNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
		// Keeps the nature list free of duplicates.
		if (project.hasNature(natureId)) {
			return;
		}
		IProjectDescription description = project.getDescription();
		// The new id goes at the end, and the order of the existing natures is kept.
		String[] natures = Arrays.copyOf(description.getNatureIds(), description.getNatureIds().length + 1);
		natures[natures.length - 1] = natureId;
		description.setNatureIds(natures);
		project.setDescription(description, monitor);
	}

	@Override
	public void configure() throws CoreException {
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
