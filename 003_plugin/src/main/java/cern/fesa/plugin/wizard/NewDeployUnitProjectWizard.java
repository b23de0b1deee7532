package cern.fesa.plugin.wizard;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.ExceptionDialog;
import cern.fesa.plugin.runnable.ConfigureProjectRunnable;
import cern.fesa.plugin.wizard.page.ClassSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * Wizard for deploy-unit project creation
 * Reference FESA class can be already known or selected in a <code>ClassSelectionPage</code>
 * 
 *
 */
public class NewDeployUnitProjectWizard extends NewProjectWizard {

	protected ClassSelectionPage fesaClassSelectionPage;
	private final Version fixedVersion;
	private DesignClass referenceClass;
	private FesaDocument createdDeployUnit=null;
	
	/**
	 *  Constructor with unspecified version
	 */
	public NewDeployUnitProjectWizard() {
		// Null means the version is chosen on the version selection page.
		this((Version) null);
	}

	/**
	 * Constructor with fixed <code>Version</code>
	 * @param fixedVersion to be set
	 */
	public NewDeployUnitProjectWizard(Version fixedVersion) {
		this.fixedVersion = fixedVersion;
		referenceClass=null;
	}
	
	/**
	 * Constructor with fixed FESA class
	 * @param fesaClass FESA class
	 * @throws FesaException
	 */
	public NewDeployUnitProjectWizard(DesignClass fesaClass) throws FesaException{
		// The deploy-unit must use the version of the class it is built for.
		this.fixedVersion=fesaClass.getFesaVersion();
		this.referenceClass=fesaClass;
	}

	/**
	 * Add pages - new project creation and class selection 
	 */
	@Override
	public void addPages() {
		super.addPages();
		projectCreationPage.setDescription(Messages.get(Message.NEW_DEPLOY_UNIT_PROJECT_DESCRIPTION));
		
		fesaClassSelectionPage = new ClassSelectionPage();
		addPage(fesaClassSelectionPage);
	}

	/**
	 * Override the method to decide if there is a next page
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		IWizardPage result = super.getNextPage(page);
		
		// With a fixed version the version page is skipped: the class selection page follows it,
		// unless the class is known already.
		if(fixedVersion != null && result == fesaVersionSelectionPage) {
			return referenceClass == null ? fesaClassSelectionPage : null;
		} else {
			return result;
		}
	}

	/**
	 * Set the project type for the project creation page
	 */
	@Override
	protected ProjectType getProjectType() {
		return ProjectType.DEPLOY_UNIT_PROJECT;
	}

	/**
	 * Creates a new project, new deploy-unit and adds an FESA class, if any is selected  
	 * Adds the created project to <code>DeployUnitFinder</code>
	 * Opens the DuDe in Editor
	 */
	@Override
	public boolean performFinish() {
		try {
			String duName = projectCreationPage.getProjectName();
			
			final Version fesaVersion;
			if (fixedVersion == null) {
				// Only read when no version is fixed, since the page is unreachable otherwise.
				fesaVersion = fesaVersionSelectionPage.getFesaVersion();
			} else {
				fesaVersion = fixedVersion;
			}
			
			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			IProject project = workspaceRoot.getProject(duName);
			File workspace = workspaceRoot.getLocation().toFile();
			// If referenceClass isn't already set, getting fesa class from selection page
			if(referenceClass==null){
				FesaDocument design=fesaClassSelectionPage.getFesaClass();
				if(design != null){
					referenceClass=design.read();
				}
			}
			// if no reference class selected leaving null
			DesignClass[] classesToAdd = null;
			if(referenceClass != null){
				classesToAdd= new DesignClass[]{referenceClass};
			}
			FesaDocument deploy = FesaProjectCreator.createDeployUnitProject(duName, fesaVersion, workspace, classesToAdd);
			try {
				this.getContainer().run(true, false, new ConfigureProjectRunnable(project, ProjectType.DEPLOY_UNIT_PROJECT, projectCreationPage.isProjectShared()));
			} catch (InvocationTargetException | InterruptedException e) {
				// A configuration failure is shown, and the deploy-unit is neither registered nor opened.
				ExceptionDialog.openException(e);
				return true;
			}
			DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);
			// Registered so finders see the new deploy-unit without a rescan.
			deployUnitFinder.addDeployUnit(project);
			// Stays null if creation failed, letting callers detect that nothing was made.
			createdDeployUnit=deploy;
			
			PluginUtils.openInEditor(project.getFolder("src").getFile(deploy.getName()), FileType.DEPLOY_UNIT_FILE);
			if(projectCreationPage.isProjectShared()) {
				// Only one project to share; the second slot stays null.
				IProject[] projects = new IProject[] { project, null };
				PluginUtils.openGitShareProjectWizard(projects);
			}
		} catch (FesaException e) {
			ExceptionDialog.openException(e);
		}
		// Returns true even after an exception dialog, so the wizard always closes.
		return true;
	}

	public Version getFixedVersion() {
		return fixedVersion;
	}
	
	public FesaDocument getCreatedDeployUnit(){
		return this.createdDeployUnit;
	}
}
