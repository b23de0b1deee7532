/*
 * Runs as a workspace job that regenerates the source code of each given design class or deploy
 * unit document, then refreshes the content models of the deploy unit and instance files already
 * loaded as structured models. runInWorkspace reads each file, skips other entity types, validates
 * it through the inherited isValid and, if valid, calls synchronize, which picks a Synchronizer by
 * FESA version and reconfigures and refreshes the project. Per-file errors go into the inherited
 * failures map, which computeReturnStatus turns into the job's status.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.resource.FesaResourceVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.contentmodel.modelqueryimpl.CMDocumentLoader;
import org.eclipse.wst.xml.core.internal.contentmodel.modelqueryimpl.InferredGrammarBuildingCMDocumentLoader;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * FESA synchronization job. Synchronizes the source code of each design class and deploy unit document,
 * then reloads the dependencies of all deploy unit and instance files.
 *
 */
public class SynchronizationJob extends ValidationJob  {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizationJob.class);
    private static final String JOB_NAME = "FESA synchronization job";

    public SynchronizationJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }
    
    public SynchronizationJob(String name, List<IFile> fesaFiles) {
    	super(name, fesaFiles);
	}
    
    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            // Each file is given two units, one for validation and one for synchronization, plus
            // one unit for the reload; with 3 files the total is 7. Files of other entity types
            // use none of their units.
            monitor.beginTask(Messages.get(Message.SYNCHRONIZATION_PROCESS), fesaFiles.size() * 2 + 1);

            // The loop body is the try statement alone, so an error on one file is recorded
            // against that file and the loop goes on with the next one.
            for(final IFile f: fesaFiles)              
                try {
                	FesaDocument d = new FesaDocument(f.getLocationURI());
                	
                	// The entity type read here decides whether the file is handled at all; any
                	// other type is skipped without being recorded as a failure.
                	FesaEntity entity = d.read();
                    // We do synchronization only for Design Class & Deploy Unit instances.
                	if (entity instanceof DesignClass || entity instanceof DeployUnit) {
                        // isValid and synchronize each take a sub monitor worth one unit of the
                        // parent task.
                        if (isValid(f, d, new SubProgressMonitor(monitor, 1))) {
                            synchronize(f, d, new SubProgressMonitor(monitor, 1));
                            LOGGER.info("Source code for {} is synchronized", f.getName());
                        } else {
                            failures.put(f, invalidDocumentException(f));
                        }
                	}
                } catch (final CoreException e) {
                	// Only a CoreException is logged as well as recorded; any other exception is
                	// recorded without a log entry.
                	LOGGER.warn("Could not synchronize {}: {}", f.getName(), e.getMessage());
                	failures.put(f, e);
                } catch (final Exception e) {
                    failures.put(f, e);
                }
            
            // The reload runs after every file, even when some failed; a CoreException thrown from
            // it leaves runInWorkspace, and the finally block still ends the task.
            reloadDependencies(new SubProgressMonitor(monitor, 1));
            
            return computeReturnStatus();
        } finally {
            monitor.done();
        }
    }

    /**
     * Synchronizes the source code of the FESA document and refreshes its project
     * @param fesaFile workspace file of the FESA document
     * @param fesaDocument FESA document associated to the file
     * @param monitor Progress Monitor
     * @throws FesaException
     * @throws CoreException
     */
    protected void synchronize(IFile fesaFile, FesaDocument fesaDocument, IProgressMonitor monitor) throws FesaException, CoreException {
        IProgressMonitor mon = monitor;
        // A null monitor is replaced so the progress calls below need no null checks.
        if ( mon == null ) {
            mon = new NullProgressMonitor();
        }
        try {
            mon.beginTask(Messages.get(Message.SYNCHRONIZATION_PROCESS) + " " + fesaFile.getName(), 1);

            final IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
            final FesaEntity entity = fesaDocument.read();
            // Local compilation is used only when both preference flags are true; if either is
            // false, it is off.
            final boolean localCompile =
                prefs.getBoolean("IS_LOCAL_RESOURCES") && prefs.getBoolean("IS_LOCAL_FRAMEWORK");

            // The synchronizer is chosen by the FESA version read from the document, so documents
            // of different versions can use different code generators.
            final Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
            synchronizer.synchronize(fesaDocument, localCompile);

            // Make targets and include paths are set up after synchronizing, and the whole project
            // is then refreshed so the workspace sees the files written to disk.
            final IProject p = fesaFile.getProject();
            CDTProjectManager.configureMakeTargets(p);
            CDTProjectManager.configureIncludes(p);
            p.refreshLocal(IResource.DEPTH_INFINITE, null);

            mon.worked(1);
        } finally {
            mon.done();
        }
    }
    
    /**
     * Forces the reloading of all the dependencies of all the instance and deploy unit files for code completion.
     * @param monitor progress monitor
     * @throws CoreException
     */
    @SuppressWarnings("restriction")
    private void reloadDependencies(IProgressMonitor monitor) throws CoreException {
        IProgressMonitor mon = monitor;
        if ( mon == null ) {
            mon = new NullProgressMonitor();
        }
        try {
            final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
            final FesaResourceVisitor visitor = new FesaResourceVisitor();
            // The visitor walks the whole workspace, not just the files given to the job,
            // collecting deploy unit and instance files.
            workspaceRoot.accept(visitor);
            
            final List<IFile> filesToReload = new ArrayList<IFile>(visitor.getDeployUnits());
            filesToReload.addAll(visitor.getInstances());
            // The task is started only after the files are collected, so the total is their count.
            mon.beginTask(Messages.get(Message.RELOAD_DEPENDENCIES_PROCESS), filesToReload.size());

            for(final IFile f: filesToReload) {

                mon.subTask(Messages.get(Message.RELOAD_DEPENDENCIES_PROCESS) + " " + f.getName());
                // A file with no loaded structured model gives null here; it is skipped but still
                // counts as one unit of work.
                final IStructuredModel model = StructuredModelManager.getModelManager().getExistingModelForRead(f);
                    
                if (model != null) {
                    ModelQuery modelQuery = null;
                    try {
                        modelQuery = ModelQueryUtil.getModelQuery(model);
                        final Document domDocument = ((IDOMModel) model).getDocument();

                        if (modelQuery != null && modelQuery.getCMDocumentManager() != null) {
                            // The cached grammar documents are cleared first so that the loader
                            // rebuilds them from the current DOM and does not reuse stale entries.
                            modelQuery.getCMDocumentManager().getCMDocumentCache().clear();
                            final CMDocumentLoader loader
                                = new InferredGrammarBuildingCMDocumentLoader(domDocument, modelQuery);
                            loader.loadCMDocuments();
                        }
                    } finally {
                        // The read reference is released once the model is no longer used.
                        model.releaseFromRead();
                    }
                }
                mon.worked(1);
            }
        } finally {
            mon.done();
        }
    }
    
    /**
     * This rule constrains the SynchronizationJob to be executed sequentially
     */
    @Override
    protected ISchedulingRule createJobRule() {
        // The workspace-wide rule keeps this job from running alongside any other job whose rule
        // conflicts with the workspace root.
        return workspaceRule();
    }
}
