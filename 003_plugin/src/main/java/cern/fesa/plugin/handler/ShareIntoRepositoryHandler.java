/*
 * Puts each selected project under version control when it is not yet a working copy. It writes
 * ignore settings made of the repository manager's defaults plus optional extra text. Unlike the
 * configure handler, it stages no files and sets no folder ignore rules; it only refreshes the
 * project and logs where to see it. execute applies this to every selected project and logs
 * failures per project.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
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

public class ShareIntoRepositoryHandler extends BaseHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(ShareIntoRepositoryHandler.class);

	public static void shareAndConfigureProject(IProject p, String additionalIgnore) throws FesaException, CoreException {
		RepositoryManager repositoryManager = ServiceLocator.getService(RepositoryManager.class);

		File projectRoot = p.getLocation().toFile();

		if (!repositoryManager.isProjectWorkingCopy(projectRoot)) {
			repositoryManager.shareProject(projectRoot, FesaProjectNature.getProjectType(p), false);
		}

		String ignore = repositoryManager.getDefaultIgnoreSettings();
		// Extra text "x" gives the defaults, a newline and "x"; null keeps just the defaults.
		if (additionalIgnore != null) {
			ignore += "\n" + additionalIgnore;
		}

		repositoryManager.configureIgnore(p.getLocation().toFile(), ignore);
		
		refreshProject(p);

		LOGGER.info("To view project in Git Repositories View select project > Team > Show in Repositories View.");
	}

	/**
	 * Refreshes the project and its direct members only (DEPTH_ONE), with no progress monitor.
	 */
	public static void refreshProject(IProject project) throws CoreException {
		project.refreshLocal(IResource.DEPTH_ONE, null);
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		List<IProject> projects = retrieveProjects(event);
		for (IProject p : projects) {
			try {
				shareAndConfigureProject(p, null);
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}

		return null;
	}

}
