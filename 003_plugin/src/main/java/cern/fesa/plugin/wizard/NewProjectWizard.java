package cern.fesa.plugin.wizard;

import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.wizard.page.ProjectCreationPage;
import cern.fesa.plugin.wizard.page.VersionSelectionPage;

import java.io.File;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Base class for new project creation wizards
 * Defines a project location, project creation page and a version selection page
 * 
 *
 */
public abstract class NewProjectWizard extends FesaWizard implements INewWizard {

	protected ProjectCreationPage projectCreationPage;
	protected VersionSelectionPage fesaVersionSelectionPage;
	
	/**
	 * Null unless set before addPages; it is handed to the creation page then.
	 */
	private File projectRoot;
	
	public void setProjectRoot(File projectRoot) {
		this.projectRoot = projectRoot;
	}
	
	public File getProjectRoot() {
		return projectRoot;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setHelpAvailable(false);
	}

	/**
	 * Add project creation page 
	 */
	@Override
	public void addPages() {
		// Subclasses call super first, then rely on both page fields being set.
		projectCreationPage = new ProjectCreationPage(getProjectRoot(), getProjectType());
		fesaVersionSelectionPage = new VersionSelectionPage(null, true, null);

		addPage(projectCreationPage);
		addPage(fesaVersionSelectionPage);
	}

	@Override
	public boolean needsProgressMonitor() {
		return true;
	}
	
	/**
	 * Each sub-class has to define its type
	 */
	abstract protected ProjectType getProjectType();

}
