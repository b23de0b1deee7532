package cern.fesa.plugin.popup;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows an exception to the user: its message, and its stack trace in the details.
 */
public final class ExceptionDialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionDialog.class);

	private ExceptionDialog() {
	}

	/**
	 * Opens an error dialog on the exception and waits until it is closed; callable from any thread.
	 */
	public static void openException(Exception e) {
		LOGGER.error(e.getMessage(), e);
		// Each stack frame becomes one child, so the details list the trace line by line.
		MultiStatus status = new MultiStatus("fesa.plugin.ui", IStatus.ERROR, e.toString(), e);
		for (StackTraceElement element : e.getStackTrace()) {
			status.add(new Status(IStatus.ERROR, "fesa.plugin.ui", element.toString()));
		}
		Display display = Display.getDefault();
		// syncExec blocks the caller until the dialog closes; called on the UI thread, it runs
		// directly.
		display.syncExec(() -> ErrorDialog.openError(display.getActiveShell(), "Error", e.getMessage(), status));
	}
}
