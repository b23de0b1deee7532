package cern.fesa.plugin.job;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Release job. Goes through each document in release order and releases it for all the cpus,
 * either on the listed FECs or, when no FEC list is given, without a FEC.
 * An optional custom shell script can be run after the release.
 *
 */
public class ReleaseJob extends ValidationJob{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseJob.class);
    
    private static final String JOB_NAME = "FESA release job";
    
    protected static final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);
    
    protected final List<String> cpus;
    private final List<String> fecs;
    private boolean RTusage;
    private String customScriptPath;
    


    
    /**
     * @param fesaFiles
     * @param cpus
     * @param fecs
     * @param RTusage real time usage flag passed to the release
     * @param customScriptPath to give the custom shell script to run after the release process.
     */
    public ReleaseJob(List<IFile> fesaFiles, List<String> cpus, List<String> fecs, boolean RTusage, String customScriptPath) {
        super(JOB_NAME, fesaFiles);
        this.cpus = cpus;
        this.fecs = fecs;
        this.RTusage = RTusage;
        this.customScriptPath = customScriptPath;

    }
    
    
    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
        	// Documents are ordered by the release manager before anything else, and both
        	// validation and release follow that order.
        	List<FesaDocument> sortedDocuments = sortForRelease();
        	
            final String message = Messages.get(Message.RELEASE_PROCESS);
            // For example, 2 files and 3 cpus give 12 units: 6 for validation and 6 for release.
            monitor.beginTask(message, fesaFiles.size() * cpus.size() * 2);
            
            // Each document is validated once for every cpu, so an invalid file is checked and
            // recorded as many times as there are cpus.
            checkValidFesaDocuments(sortedDocuments, monitor);
            
            // Release is all or nothing: a single invalid document stops every document from being
            // released.
            if(computeReturnStatus() == Status.OK_STATUS)
            	releaseValidDocuments(sortedDocuments, monitor);

            return computeReturnStatus();
        } finally {
            monitor.done();
        }
    }
    /**
     * check if the documents are valid in release order
     * @param sortedDocuments
     * @param monitor
     */
	private void checkValidFesaDocuments(List<FesaDocument> sortedDocuments, IProgressMonitor monitor) {
		for(final FesaDocument fesaDocument : sortedDocuments) {
            for (final String cpu : cpus) {
            	final IFile fesaFile = PluginUtils.convertFesaDocumentToIFile(fesaDocument);
                try {
                    // Step 2 [for *fesaFile* && this cpu]: validate
                    if (isValid(fesaFile, fesaDocument, monitor)) {
                        LOGGER.info("{} is valid for cpu {}", fesaFile.getName(), cpu);
                    }else 
                    {
                    	LOGGER.error("Invalid document");
                        failures.put(fesaFile, invalidDocumentException(fesaFile));
                    }
                	
                    
                } catch (final Exception e) {
                    failures.put(fesaFile, e);;
                }
                monitor.worked(1);
            }
        }
	}
	
    /**
     * releases valid documents for the given cpus and fecs
     * @param sortedDocuments
     * @param monitor
     */
	private void releaseValidDocuments(List<FesaDocument> sortedDocuments, IProgressMonitor monitor) {
		for(final FesaDocument fesaDocument : sortedDocuments) {
            /* Release the document on the given fecs */
			if(fecs!=null) {
	            // With more than one FEC, the whole list goes to the manager in one call per cpu.
	            if (fecs.size() > 1) {
	            	for (final String cpu : cpus) {
            		// A failure here is put in failures and the release goes on with the next cpu.
	                try {	
	                	String buildArguments = null;
	                	IProject project = PluginUtils.getProject(fesaDocument);
	                	if (project != null) {
	                		buildArguments = CDTProjectManager.getMakeTargetArguments(project, cpu);
	                	} else {
	                		LOGGER.warn("Unable to find project corresponding to " + fesaDocument.getAbsolutePath());
	                	}
	                	// Step 3 [for this cpu &&  several fecs]: release the deploy unit on several FECs
	                	final String message = Messages.get(Message.RELEASE_PROCESS);
	                	monitor.subTask(message + " " + fesaDocument.getName() + " CPU=" + cpu + " for several FECs.");

	                	// buildArguments may still be null when the project is not found.
	                	RELEASE_MANAGER.release(fesaDocument, cpu, buildArguments, fecs, RTusage);	
	                    LOGGER.info("{} is released for cpu {} on several FECs", fesaDocument.getName(), cpu);
	                } catch (final Exception e) {
	                    LOGGER.error("{} was NOT released for cpu {} on several FECs.", fesaDocument.getName(), cpu);
	                    failures.put(PluginUtils.getIFile(fesaDocument), e);
	                }
	                
	                monitor.worked(1);
	            	} // for each cpu
	            } else if (fecs.size() == 1) {
	                for (final String cpu : cpus) {	        
	                	try {
		                	String buildArguments = null;
		                	IProject project = PluginUtils.getProject(fesaDocument);
		                	if (project != null) {
		                		buildArguments = CDTProjectManager.getMakeTargetArguments(project, cpu);
		                	} else {
		                		LOGGER.warn("Unable to find project corresponding to " + fesaDocument.getAbsolutePath());
		                	}
		                	if (buildArguments == null) {
		                		LOGGER.warn("Unable to get build arguments for " + fesaDocument.getAbsolutePath());
		                	}
		                	
		                	LOGGER.info("Releasing {} for cpu {} with build arguments {}", fesaDocument.getName(), cpu, buildArguments);
		                			      	
		                	// Step 3: release the deploy unit on a single FEC
		                	RELEASE_MANAGER.release(fesaDocument, cpu, buildArguments, fecs.get(0), RTusage);
		                	LOGGER.info("{} is released for cpu {}", fesaDocument.getName(), cpu);
	                	} catch (FesaException e) {
	                        LOGGER.error("Couldn't release {} for cpu {}", fesaDocument.getName(), cpu);
	                        failures.put(PluginUtils.getIFile(fesaDocument), e);
	                        // The first FesaException ends the whole release, skipping the
	                        // remaining cpus, the remaining documents and the custom script.
	                        return;
	                	}
	                }
	            }
	            // custom shell script to run after the release step
	            if (!customScriptPath.isEmpty()) {
	                try {
	                	ProcessBuilder pb = new ProcessBuilder(customScriptPath).redirectErrorStream(true);
	                	// the script runs in its own directory
	                	String scriptDirectory = "";
	                	// The path is split on the platform separator, and every segment that does
	                	// not contain ".sh" is kept. A relative path such as "a/run.sh" gives
	                	// "a/", but a path with no directory gives an empty directory string.
	                	String[] scriptPathSegments = customScriptPath.split(File.separator);
	                	for (String s : scriptPathSegments)
	                		if (!s.contains(".sh")) {
	                			scriptDirectory += s;
	                			scriptDirectory+=File.separator;
	                		}
	                			
	                	LOGGER.info("\nRun custom shell script after release: {} in directory {}", customScriptPath, scriptDirectory);
	                	pb.directory(new File(scriptDirectory));
	                	Process p = pb.start(); 
	                	BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
	                	String line = null;
	                	// Output is drained while the process is alive, with a one-second poll.
	                	// The error stream is merged into it, so both are read.
	                	while(p.isAlive()){
	                		while ( (line = br.readLine()) != null)
	                			LOGGER.info(line);
	                		LOGGER.info(".");
	                		Thread.sleep(1000);
	                	}
	                	LOGGER.info("Script return code: {}", p.exitValue());
	                } catch (Exception e) {
	                	// Script failures are only logged and never affect the job status.
	                	LOGGER.error(e.getMessage());
	                }
	            }
	            
            } else {
		   // No FEC list given: validate and release each cpu without a FEC
		   for (final String cpu : cpus) {
			    final IFile f = PluginUtils.getIFile(fesaDocument);
	                try {
	                    if (isValid(f, fesaDocument, monitor)) {
	                        // Step 3: release the deploy unit
	                        final String message = Messages.get(Message.RELEASE_PROCESS);
	                        monitor.subTask(message + " " + f.getName() + " CPU=" + cpu);
	                        String buildArguments = null;
	                        IProject project = PluginUtils.getProject(fesaDocument);
	                        if (project != null) {
	                            buildArguments = CDTProjectManager.getMakeTargetArguments(project, cpu);
	                        } else {
	                            LOGGER.warn("Unable to find project corresponding to " + fesaDocument.getAbsolutePath());
	                        }
	                        if (buildArguments == null) {
	                            LOGGER.warn("Unable to get build arguments for " + fesaDocument.getAbsolutePath());
	                        }
	                        // An empty FEC string selects the release without a FEC.
	                        RELEASE_MANAGER.release(fesaDocument, cpu, buildArguments, "", RTusage);
	                        LOGGER.info("{} is released for cpu {}.", f.getName(), cpu);
	                    } else
	                        failures.put(f, invalidDocumentException(f));
	                } catch (final Exception e) {
	                    failures.put(f, e);
	                    LOGGER.error("{} was NOT released for cpu {}.", f.getName(), cpu);
	                }
	                monitor.worked(1);
	            }
            }
            
        }
	}

	
	/**
	 * converts the IFiles to FesaDocuments and sorts 
	 * the ordered list of fesa documents 
	 * @return
	 */
    private List<FesaDocument> sortForRelease() {
    	List<FesaDocument> documents = new ArrayList<FesaDocument>(fesaFiles.size());
    	// The list is built in the same order as fesaFiles, and the release manager decides the
    	// final order.
    	fesaFiles.forEach(fesaFile -> documents.add(PluginUtils.toFesaDocument(fesaFile)));
    	return RELEASE_MANAGER.sortForRelease(documents);
	}
}
