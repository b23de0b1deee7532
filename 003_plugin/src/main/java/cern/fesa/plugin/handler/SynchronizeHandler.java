package cern.fesa.plugin.handler;

import cern.fesa.plugin.job.SynchronizationJob;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;

/**
 * Synchronizes the selected class designs and deploy units in the background: the synchronization job
 * generates their code, sets their projects' make targets and include folders, and refreshes them.
 */
public class SynchronizeHandler extends BaseHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		List<IFile> fesaFiles = retrieveFesaFiles(event);
		if (!fesaFiles.isEmpty()) {
			// The synchronization runs in the background and the handler returns at once.
			new SynchronizationJob(fesaFiles).schedule();
		}
		return null;
	}
}
