package cern.fesa.plugin.popup;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Reports the failures of a job to the user once it is done.
 */
public final class ErrorReportDialog {

	private ErrorReportDialog() {
	}

	/**
	 * Makes the job open an error dialog when it ends with an error; the details list the failures its
	 * status carries (one per document for the validating jobs). Call it before scheduling the job.
	 */
	public static void openErrorReportOnFailure(Job job) {
		// The listener must be added before the job is scheduled; otherwise a quick job can end
		// before it is registered, and its failure goes unreported.
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				IStatus result = event.getResult();
				// Only ERROR opens the dialog. Warnings, cancellations and a missing result show
				// nothing.
				if (result != null && result.getSeverity() == IStatus.ERROR) {
					Display display = Display.getDefault();
					// done runs on the job's thread. asyncExec opens the dialog on the UI thread
					// without holding up the job's end.
					display.asyncExec(() -> ErrorDialog.openError(display.getActiveShell(), job.getName(),
							job.getName() + " failed.", result));
				}
			}
		});
	}
}
