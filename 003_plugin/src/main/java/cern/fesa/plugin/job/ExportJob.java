package cern.fesa.plugin.job;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.extensions.ExportJobExtension;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FESA export job.
 * For each file: (1) ask the user for confirmation, (2) validate the document and (3) export it into the data base.
 *
 */
public class ExportJob extends ValidationJob {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportJob.class);
    private static String JOB_NAME = "FESA export job";
    
    /**
     * Resolved once when the class is loaded, so every export job shares the same extension
     * instance.
     */
    private static final ExportJobExtension EXTENSION =  ServiceLocator.getService(ExportJobExtension.class);
    /**
     * The user's answer for the current file, written from the UI thread; each export job holds
     * its own.
     */
    private boolean confirmation;
    
    public ExportJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }
    
    /**
     * Show a confirmation dialog to know if the user wants to export a particular instance
     * @param instanceName name of the instance file
     */
    protected void getConfirmation(final String instanceName) {
        // Reset before asking, so a dialog that never sets the flag counts as a refusal.
        confirmation = false;
        // syncExec blocks this job thread until the user has answered, so the flag is set before
        // it is read.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                final StringBuilder message = new StringBuilder("Are you sure you want to export the instance file ")
                .append(instanceName).append("?");
                confirmation = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Confirmation", message.toString());
            }
        });
    }

    
    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            final String message = Messages.get(Message.EXPORT_PROCESS);
            // Each file gets two units: one from the validation sub-monitor and one from worked(1)
            // at the end of the loop.
            monitor.beginTask(message, fesaFiles.size() * 2);

            final DataBaseManager DATA_BASE_MANAGER = ServiceLocator.getService(DataBaseManager.class);

            for(final IFile f: fesaFiles) {
                try {
                    // The user is asked before the document is validated, so a refused file still
                    // needs no parsing.
                    getConfirmation(f.getName());
                    final FesaDocument d = new FesaDocument(f.getLocationURI());
                    // A refused confirmation skips the file; only an invalid document is recorded
                    // as a failure.
                    if (confirmation && isValid(f, d, new SubProgressMonitor(monitor, 1))) {
                        // Step 3: export in data base
                        monitor.subTask(message + " " + f.getName());
                        if (DATA_BASE_MANAGER.export(d)) {
                            LOGGER.info("{} (or its subset) is exported into DB", f.getName());
                            // Called only when the database reports a successful export; a refusal
                            // is recorded as a failure.
                            EXTENSION.afterSingleExport(f, d);
                        } else {
                            LOGGER.info("{} (or its subset) was not exported to DB", f.getName());
                            failures.put(f, new FesaException("The configuration database refused " + f.getName()));
                        }
                    }else if (confirmation)
                        failures.put(f, invalidDocumentException(f));
                } catch (final Exception e) {
                    failures.put(f, e);
                }
                // Runs whether the file succeeded, was refused or threw, so progress always
                // reaches the declared total.
                monitor.worked(1);
            }
            
            // Called with the full file list, including files that failed or were refused.
            EXTENSION.afterExport(fesaFiles);
        
            return computeReturnStatus();
        
        } finally {
            monitor.done();
        }
    }
}
