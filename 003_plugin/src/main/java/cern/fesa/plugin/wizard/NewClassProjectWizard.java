/*
 * Creates a FESA class project from a chosen template and can also create a matching deploy-unit
 * project. The inherited project and version pages supply the name and FESA version, and the
 * template page supplies the template and the deploy-unit choice. performFinish writes the class
 * files, configures the project in a forked runnable and opens the class in an editor. When the
 * deploy-unit option is set, it repeats those steps for "<name>_DU" with the class added, then
 * offers Git sharing for both projects together.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.ExceptionDialog;
import cern.fesa.plugin.runnable.ConfigureProjectRunnable;
import cern.fesa.plugin.wizard.page.DesignClassTemplatePage;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard for class project creation
 * Creates an empty FESA class and creates a new project
 * Gives the user an option to automatically create a deploy-unit
 * 
 */
public class NewClassProjectWizard extends NewProjectWizard {
	private static final Logger LOGGER = LoggerFactory.getLogger( NewClassProjectWizard.class );
	/**
	 * Added after the inherited pages, so it is the last page; canFinish depends on it being
	 * current.
	 */
	private DesignClassTemplatePage designClassTemplatePage;
	
	@Override
	public void addPages() {
		super.addPages();
		projectCreationPage.setDescription(Messages.get(Message.NEW_CLASS_PROJECT_DESCRIPTION));

		designClassTemplatePage = new DesignClassTemplatePage();
		addPage(designClassTemplatePage);
	}

	@Override
	protected ProjectType getProjectType() {
		return ProjectType.CLASS_PROJECT;
	}
	
	@Override
	public boolean canFinish() {
		if(super.canFinish()) {
			// Finish is refused on earlier pages even when they are complete, so the user always
			// sees the template choices.
			if(getContainer().getCurrentPage() == designClassTemplatePage) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean performFinish() {

		try {
			// The project name serves both as the FESA class name and as the workspace project
			// name.
			String className = projectCreationPage.getProjectName();
			Version fesaVersion = fesaVersionSelectionPage.getFesaVersion();
			
			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			IProject project = workspaceRoot.getProject(className);
			File workspace = workspaceRoot.getLocation().toFile();

			FesaDocument template = designClassTemplatePage.getTemplate(fesaVersion);
			// Writes the class files under the workspace directory; the project handle from above
			// exists only once ConfigureProjectRunnable has run.
			FesaDocument design = FesaProjectCreator.createClassProject(className, fesaVersion, workspace, template);
			
			// The parsed class is needed later as the single class of the automatic deploy-unit.
			DesignClass fesaClass = design.read();
			
			// The second slot stays null unless a deploy-unit project is created, in which case
			// the array is rebuilt.
			IProject[] projects = new IProject[] { project, null };
			try {
				// A configuration failure is shown, and the wizard closes without opening the
				// editor, sharing or creating the deploy-unit.
				this.getContainer().run(true, false, new ConfigureProjectRunnable(project, ProjectType.CLASS_PROJECT, projectCreationPage.isProjectShared()));
			} catch (InvocationTargetException | InterruptedException e) {
				ExceptionDialog.openException(e);
				return true;
			}
			
			PluginUtils.openInEditor(project.getFolder("src").getFile(design.getName()), FileType.CLASS_FILE);
			
			// With automatic deploy-unit creation, sharing is postponed so both projects go into
			// one share wizard.
			if(projectCreationPage.isProjectShared() && !designClassTemplatePage.getAutomaticDUCreation()) {
				PluginUtils.openGitShareProjectWizard(projects);
			}
			
			if(designClassTemplatePage.getAutomaticDUCreation() == true){
				// For example, class "Foo" gives deploy-unit project "Foo_DU".
				String deployUnitName =  className+"_DU";
				FesaDocument deployUnit = FesaProjectCreator.createDeployUnitProject(deployUnitName, fesaVersion, workspace, new DesignClass[] { fesaClass });

				IProject duproject = workspaceRoot.getProject(deployUnitName);
				try {
					// Runs forked and not cancelable, like the class project configuration. On
					// failure it returns without opening the deploy-unit editor.
					this.getContainer().run(true, false, new ConfigureProjectRunnable(duproject, ProjectType.DEPLOY_UNIT_PROJECT, projectCreationPage.isProjectShared()));
				} catch (InvocationTargetException | InterruptedException e) {
					ExceptionDialog.openException(e);
					return true;
				}
				try {
					// Refreshes the root one level deep so the new project is seen before its file
					// is opened; a failure is reported and the steps continue.
					workspaceRoot.refreshLocal(IResource.DEPTH_ONE,null);
				} catch (Exception e) {
					System.err.println(e.getMessage());
					LOGGER.error(e.getMessage());
					ExceptionDialog.openException(e);
				}
				PluginUtils.openInEditor(duproject.getFolder("src").getFile(deployUnit.getName()), FileType.DEPLOY_UNIT_FILE);
				if(projectCreationPage.isProjectShared()) {
					projects = new IProject[] { project, duproject };
					PluginUtils.openGitShareProjectWizard(projects);
				}
			}
			
		} catch (FesaException e) {
			// Template, creation and read failures are logged and shown, and the wizard still
			// closes because true is returned.
			LOGGER.error(e.getMessage(), e);
			ExceptionDialog.openException(e);
		}
		return true;
	}
}
