package cern.fesa.plugin.job;

import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FESA Navigator job. Goes through each selected instance file, prepares the FESA Explorer for it and
 * optionally releases and launches it.
 *
 */
public class NavigatorJob extends ValidationJob {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(NavigatorJob.class);
    
    private static final String JOB_NAME = "FESA Explorer job";
    
    private static final NavigatorManager NAVIGATOR_MANAGER = ServiceLocator.getService(NavigatorManager.class);
    private static final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);
    
    private final boolean launch;
    private final boolean release;

    /**
     * Constructor for the use of the FESA Explorer without the release mode.
     * @param instances FESA instance files to launch
     */
    public NavigatorJob(List<IFile> instances) {
        this(instances, true, false);
    }

    /**
     * Constructor of the Navigator job.
     * @param instances FESA instance files to take into account 
     * @param launch whether to launch navigator or not
     * @param release whether to release navigator or not
     */
    public NavigatorJob(List<IFile> instances, boolean launch, boolean release) {
        super(JOB_NAME, instances);
        this.launch = launch;
        this.release = release;
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            final String message = Messages.get(Message.LAUNCH_NAVIGATOR_PROCESS);
            // Each file gets two units: one from the validation sub-monitor and one from worked(1)
            // at the end of the loop.
            monitor.beginTask(message, fesaFiles.size() * 2);
            
            for(final IFile f: fesaFiles) {
                try {
                    // The document is built from the local file system path, which depends on the
                    // file having a local location.
                    final FesaDocument d = new FesaDocument(f.getLocation().toFile());
                    if (isValid(f, d, new SubProgressMonitor(monitor, 1))) {
                        // Step 3a: prepare navigator
                        monitor.subTask(message + " " + f.getName());
                        // Preparation always runs for a valid document; the release and launch
                        // steps depend on it having run first.
                        NAVIGATOR_MANAGER.prepare(d);
                        LOGGER.info("FESA Explorer updated for {}", f.getName());
                        
                        // Step 3b [for the Navigator release version]: release the navigator
                        if (release) {
                            RELEASE_MANAGER.releaseNavigator(d);
                        	LOGGER.info("FESA Explorer released for {}", f.getName());
                        }
                        
                        // Step 4: launch navigator
                        if (launch) {
                        	NAVIGATOR_MANAGER.launch(d);
                        	LOGGER.info("FESA Explorer launched for {}", f.getName());
                        }
                    } else
                        failures.put(f, invalidDocumentException(f));
                } catch (final Exception e) {
                    // Any exception from preparing, releasing or launching is recorded for this
                    // file, and the loop carries on with the next file.
                    failures.put(f, e);
                }
                // Runs for every file whatever the outcome, so progress always reaches the
                // declared total.
                monitor.worked(1);
            }
            
            return computeReturnStatus();
        } finally {
            monitor.done();
        }
    }
    
    /**
     * This rule constrains the NavigatorJob to be executed sequentially
     */
    @Override
    protected ISchedulingRule createJobRule() {
        // A shared project rule keeps navigator jobs from running side by side.
        return fesaProjectRule();
    }
}
