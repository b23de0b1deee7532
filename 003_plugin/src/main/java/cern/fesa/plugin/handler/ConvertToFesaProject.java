/*
 * Base for handlers that convert a project to a FESA project, giving them a helper that stages the
 * .project and .cproject files when the project is already a working copy.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

import org.eclipse.core.resources.IProject;

public abstract class ConvertToFesaProject extends BaseHandler {

	private static final RepositoryManager REPOSITORY_MANAGER = ServiceLocator.getService(RepositoryManager.class);

    protected void shareEclipseProjectSettings(IProject project) throws FesaException {
        File projectRoot = project.getLocation().toFile();
        // Projects that are not working copies are left as they are; nothing is shared here.
        if (REPOSITORY_MANAGER.isProjectWorkingCopy(projectRoot)) {
            File dotProject = new File(projectRoot, ".project");
            File dotCProject = new File(projectRoot, ".cproject");
            REPOSITORY_MANAGER.add(projectRoot, new File[] { dotProject, dotCProject });
        }
    }
    
}
