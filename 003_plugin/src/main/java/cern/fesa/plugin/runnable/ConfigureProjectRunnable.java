package cern.fesa.plugin.runnable;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.core.ClassProjectNature;
import cern.fesa.plugin.core.DeployUnitProjectNature;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A runnable to configure a new {@link IProject} by adding the necessary
 * project natures and sharing the project in the repository (if
 * requested).
 */

public class ConfigureProjectRunnable implements IRunnableWithProgress {

	/**
	 * The logger.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ConfigureProjectRunnable.class);

	/**
	 * The repository manager.
	 */
	private static final RepositoryManager REPOSITORY_MANAGER = ServiceLocator
			.getService(RepositoryManager.class);

	/**
	 * The {@link IProject} being configured.
	 */
	private final IProject project;

	/**
	 * The {@link ProjectType} of the new project.
	 */
	private final ProjectType type;

	/**
	 * A flag indicating if the project will be shared after configuration.
	 */
	private final boolean shared;

	/**
	 * Constructs a new {@link ConfigureProjectRunnable}.
	 * 
	 * @param project
	 *            The {@link IProject} being configured.
	 * @param type
	 *            The {@link ProjectType} of the new project.
	 * @param shared
	 *            A flag indicating if the project will be shared after
	 *            configuration.
	 */
	public ConfigureProjectRunnable(final IProject project,
			final ProjectType type, final boolean shared) {
		this.project = project;
		this.type = type;
		this.shared = shared;
	}

	@Override
	public void run(final IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		try {
			// The begin-task message is an unknown-length task, so the monitor shows activity
			// without any percentage.
			monitor.beginTask(
					Messages.get(Message.CONFIGURING_PROJECT_NATURE_PROCESS),
					IProgressMonitor.UNKNOWN);

			// Create and open the new project.
			IWorkspace workspace = project.getWorkspace();
			IProjectDescription description = workspace
					.newProjectDescription(project.getName());

			// Creates the project at the default location for its name. This fails if the project
			// already exists, and the failure is handed to the caller below. It is opened with a
			// refresh done here, so its files are known before the editor opens them.
			project.create(description, null);
			project.open(IResource.NONE, monitor);

			// Add the nature matching the project type.
			switch (type) {
			case CLASS_PROJECT:
				ClassProjectNature.addClassNature(project, monitor);
				break;

			case DEPLOY_UNIT_PROJECT:
				DeployUnitProjectNature.addDeployUnitNature(project, monitor);
				break;

			default:
				break;
			}

			// Configure CDT settings.
			CDTProjectManager.configureCDTSettings(project);

			// If shared, then share the project now.
			if (shared) {
				// beginTask is called a second time on the same monitor to change the label shown
				// for the sharing phase.
				monitor.beginTask(
						Messages.get(Message.SHARING_IN_REPOSITORY),
						IProgressMonitor.UNKNOWN);
				// The project must be open and have a local location here, because it is resolved
				// to a filesystem directory for the repository.
				File projectRoot = project.getLocation().toFile();
				REPOSITORY_MANAGER.shareProject(projectRoot, type, true);
				REPOSITORY_MANAGER.configureIgnore(projectRoot);
				PluginUtils.refreshDirectory(projectRoot);

			}

		} catch (Exception e) {
			// Every failure is logged and handed to the caller, whose project may be left only
			// partly configured.
			LOGGER.error("Could not import new project into workspace",
					e);
			throw new InvocationTargetException(e, e.getMessage());
		} finally {
			// done() runs even when an error occurs, so the progress dialog always closes.
			monitor.done();
		}
	}
}
