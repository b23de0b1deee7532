package cern.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lab's hooks of the export job, a Spring bean: a file the database stored is refreshed, since
 * an instance file then holds the device IDs the database assigned.
 */
public class ExportJobExtension {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExportJobExtension.class);

	/**
	 * Called after the database stored the document of the file: the file is refreshed once the
	 * export job, which holds only the rule of its files, has let go of it.
	 */
	public void afterSingleExport(final IFile file, FesaDocument document) {
		WorkspaceJob refresh = new WorkspaceJob("Refresh " + file.getName()) {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				// Refreshes the file alone, not its parent folder or project.
				file.refreshLocal(IResource.DEPTH_ZERO, monitor);
				return Status.OK_STATUS;
			}
		};
		// Scheduled rather than run here, because the export job holds the file's rule; this job
		// starts once that rule is released.
		refresh.setRule(file.getWorkspace().getRuleFactory().refreshRule(file));
		refresh.schedule();
	}

	/**
	 * Called once all files of the job were handled, exported or not.
	 */
	public void afterExport(List<IFile> files) {
		// The list holds every file of the job, including those not exported.
		LOGGER.info("Export of {} file(s) done", files.size());
	}
}
