/*
 * Builds one project only. The project is found from the selection, or else from the active
 * editor's file. Its make targets are read from its C/C++ settings. If it has none, the user is
 * told to synchronize first. Otherwise the user picks exactly one target, and a background job
 * passes that target's make arguments and the project's folder to the build service.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.build.BuildManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the selected project with one of its make targets, chosen in a dialog: a background job runs make
 * through the build service and refreshes the project. The targets are set by the synchronization.
 */
public class BuildMakeTargetHandler extends BaseHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(BuildMakeTargetHandler.class);

	/**
	 * Looked up once, when the class is loaded, and shared by every execution of the handler.
	 */
	private static final BuildManager BUILD_MANAGER = ServiceLocator.getService(BuildManager.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<IProject> projects = retrieveProjects(event);
		if (projects.isEmpty()) {
			return null;
		}
		// Only the first project is built. retrieveProjects keeps selection order without
		// duplicates, so selecting files from two projects builds the first one's.
		IProject project = projects.get(0);
		Shell shell = HandlerUtil.getActiveShellChecked(event);
		String title = Messages.get(Message.BUILDING_PROCESS) + " " + project.getName();
		Set<String> targets;
		try {
			targets = CDTProjectManager.getMakeTargets(project);
		} catch (FesaException e) {
			// Wrapped so that the command framework reports the failure to read the targets.
			throw new ExecutionException(e.getMessage(), e);
		}
		if (targets.isEmpty()) {
			MessageDialog.openInformation(shell, title, "The project has no make target yet: synchronize its document first.");
			return null;
		}
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell, new LabelProvider());
		dialog.setTitle(title);
		dialog.setMessage("Make target to build:");
		dialog.setElements(targets.toArray());
		dialog.setMultipleSelection(false);
		if (dialog.open() == Window.OK) {
			String target = (String) dialog.getFirstResult();
			// The job captures the chosen project and target, and builds outside the UI thread.
			// The handler returns at once, without waiting for make.
			Job.create(title + " (" + target + ")", monitor -> {
				try {
					BUILD_MANAGER.build(project.getLocation().toFile(), CDTProjectManager.getMakeTargetArguments(project, target));
					return Status.OK_STATUS;
				} catch (FesaException e) {
					// A build failure becomes the job's error status, with the plug-in id used for
					// its problem markers.
					return new Status(IStatus.ERROR, ValidationJob.MARKER_SOURCE, e.getMessage(), e);
				} finally {
					try {
						// The refresh is in the finally block, so files written by make appear in
						// the workspace even after a failed build. A refresh failure is only
						// logged and leaves the job's status as it was.
						project.refreshLocal(IResource.DEPTH_INFINITE, null);
					} catch (CoreException e) {
						LOGGER.warn("Could not refresh {}: {}", project.getName(), e.getMessage());
					}
				}
			}).schedule();
		}
		return null;
	}
}
