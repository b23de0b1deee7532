/*
 * Puts each selected Eclipse project under version control if it is not already a working copy. It
 * then writes ignore settings made of the repository manager's defaults plus optional extra
 * patterns. Next it stages the .project, .cproject and changelog.txt files and applies Git ignore
 * settings for the FESA project folders. Last, it refreshes the workspace view of the project. The
 * static method does all of this, so other code can call it with its own extra ignore text;
 * execute only loops over the selected projects.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.repository.GitUtils;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.FesaProjectNature;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigureRepositoryHandler extends BaseHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigureRepositoryHandler.class);

	public static void shareAndConfigureProject(IProject p, String additionalIgnore) throws FesaException, CoreException {
		RepositoryManager repositoryManager = ServiceLocator.getService(RepositoryManager.class);

		File projectRoot = p.getLocation().toFile();
		String projectName = p.getName();
		ProjectType projectType = FesaProjectNature.getProjectType(p);

		if (!repositoryManager.isProjectWorkingCopy(projectRoot)) {
			repositoryManager.shareProject(projectRoot, projectType, false);
		}
		
		String ignore = repositoryManager.getDefaultIgnoreSettings();
		// With extra text "x", ignore becomes the default settings, a newline, then "x"; null
		// leaves the defaults unchanged.
		if (additionalIgnore != null) {
			ignore += "\n" + additionalIgnore;
		}

		repositoryManager.configureIgnore(p.getLocation().toFile(), ignore);

		// Add the Eclipse project files and the changelog to the repository
		File dotProject = new File(projectRoot, ".project");
		File dotCProject = new File(projectRoot, ".cproject");
		File changelog = new File(projectRoot, "changelog.txt");
		
		repositoryManager.add(
				projectRoot,
				new File[] { dotProject, dotCProject, changelog});
		
		GitUtils.configureGitIgnoreSettingsFESAProjectFolders(projectRoot, projectName, projectType);

		// DEPTH_ONE refreshes the project and its direct members only, not deeper folders.
		p.refreshLocal(IResource.DEPTH_ONE, null);

		LOGGER.info("Project {} is shared into the repository. Please commit the required files to finalize the procedure.", p.getName());
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		List<IProject> projects = retrieveProjects(event);
		for (IProject p : projects) {
			// Each project has its own try, so a failure is logged with its message only and the
			// loop goes on with the next project.
			try {
				shareAndConfigureProject(p, null);
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}

		return null;
	}
	
}
