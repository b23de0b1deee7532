/*
 * Maintains the deployment state of front-end computers on shared file systems. It validates
 * documents, copies files and removes directories through external cp and rm processes, records a
 * FEC configuration in an XML info file, and rebuilds the symbolic links that select a FEC's OS
 * image, FESA, timing and shortcut scripts. enableSelectedDeployUnintsOnFEC backs up the
 * deploy-unit directories under the FEC's export directory, removes them with removeDirectories,
 * then recreates one directory per selected deploy-unit from the binary repository.
 * readFECConfiguration works the other way, reading those links back into an FEC. Only copyFiles
 * and removeDirectories declare FesaException; the other methods log most failures and return.
 */
package cern.fesa.control.deploymentSystem.helpers;

import cern.fesa.control.deploymentSystem.DSConfigResult;
import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.DSDeployUnit;
import cern.fesa.control.deploymentSystem.FECConfigurationXMLAPI;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.control.utils.ParallelStream;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * All members are static, and the only fields are constants, so the methods share no mutable
 * state.
 */
public class DSUtilities {

	private static final Logger LOGGER = LoggerFactory.getLogger(DSUtilities.class);
	
	/**
	 * Names of the links created inside a FEC's nfsinit directory; adjustFECConfiguration chooses
	 * between the dev and pro FESA links by the FEC state.
	 */
	private static final String fesaDEVLinkName = "50_fesa_dev"; 
	private static final String fesaPROLinkName = "50_fesa_pro";
	private static final String timingLinkName = "20_timing-rte";
	private static final String userComfortLinkName = "60_niceShortcuts";
	/**
	 * Subdirectory of a FEC's export directory that receives the backed-up deploy-unit files; both
	 * the backup loop and removeDirectories skip any directory with this name.
	 */
	private static final String BACKUP_DIRECTORY = "backup";
	
	/**
	 * FEC_BASE + fec name is a FEC's export directory; the repository holds one subdirectory per
	 * deploy-unit name, each with one subdirectory per version.
	 */
	private static final String FEC_BASE = "/common/export/fesa/local/";
	private static final String BINARY_REPOSITORY = "/common/usr/fesa/binary-repository/deploy-units/";
	
	 public static boolean validate(FesaDocument fesaDocument) {
		 
		 boolean valid = false;

		    
	        Validator validator = new Validator();
	        // Any returned error, of whatever kind, makes the document invalid; the errors
	        // themselves are not logged here.
	        List<FesaDocumentError> errors = validator.validate(fesaDocument, false);

	        if (errors.size() == 0) {
	            LOGGER.info("{} is valid.", fesaDocument.getName());
	            valid = true;
	        }
	        else {
	            LOGGER.error("{} is invalid.", fesaDocument.getName());
	        }
	        
	        return valid;
	 }
	
	 /**
	  * Copies each file into directory one at a time with an external cp, appending a separator so
	  * the target is taken as a directory; preserve adds mode, ownership and timestamp
	  * preservation.
	  */
	 public static void copyFiles(File[] files, File directory, boolean preserve) throws FesaException{
			
		 try {
				
			 	// This string is only used for the log line; the process itself is started from
			 	// the argument array.
			 	String deliverCommand = "cp ";
			 	
				if(preserve)
					deliverCommand = deliverCommand + "--preserve=mode,ownership,timestamps";
				
		       	for (File file : files) {
				
		       		String cmd = deliverCommand + " " + file.getAbsolutePath() + " " + directory.getAbsolutePath() + File.separator;
		       		LOGGER.info(cmd);

		       		// pass paths as separate arguments so they are never split or reinterpreted
		       		String[] cmdArray = preserve
		       				? new String[] {"cp", "--preserve=mode,ownership,timestamps", file.getAbsolutePath(), directory.getAbsolutePath() + File.separator}
		       				: new String[] {"cp", file.getAbsolutePath(), directory.getAbsolutePath() + File.separator};
		       		Process cp = Runtime.getRuntime().exec(cmdArray);

		       		// Both output streams are drained on their own threads so cp cannot stall on a
		       		// full pipe before waitFor returns.
		       		ParallelStream output = new ParallelStream(cp.getInputStream());
		       		ParallelStream errors = new ParallelStream(cp.getErrorStream());

		       		output.start();
		       		errors.start();

		       		cp.waitFor();

		       		// A non-zero exit stops the loop, so files after this one are not copied; the
		       		// exception is caught below and rethrown with the target directory in its
		       		// message.
		       		if (cp.exitValue() != 0) {
		       			throw new FesaException();
		       		}

		       		// Copied files whose name contains cfg anywhere, e.g. device.cfg, get their
		       		// executable bits cleared whether or not preserve is set.
		       		if (file.getName().contains("cfg")) {
		       			File goal = new File(directory.getAbsolutePath() + File.separator + file.getName());
		       			if(goal.exists())
		       				removeExecutablePermissions(goal);
		       		}
		       	}

			} catch (IllegalThreadStateException e) {
				LOGGER.error(e.getMessage(), e.fillInStackTrace());
			} catch (Exception e) {
				LOGGER.info("Error while trying to copy files to " + directory.getAbsolutePath() + ".");
				LOGGER.info("Please make sure you are a member of Linux user group 'fesa'.");
				LOGGER.error(e.getMessage(), e.fillInStackTrace());
				throw new FesaException("Error while trying to copy files to " + directory.getAbsolutePath() + ".", e);
			}
	    }
	
	/**
	 * Starts chmod -x and returns without waiting for it; a missing file is skipped silently and
	 * an IOException from starting the process is only logged.
	 */
	public static void removeExecutablePermissions(File file) {
	    if (file.exists()) {
	        try {
	            Runtime.getRuntime().exec(new String[] {"chmod", "-x", file.getAbsolutePath()});
	        } catch (IOException ex) {
	            LOGGER.error(ex.getMessage(), ex);
	        }
	    }
	}
	
	/**
	 * Loads or creates the deployment info XML file, lets DSConfigurationXMLAPI insert this FEC's
	 * configuration, and writes the changed document back to the same file; a null configuration
	 * or any exception is only logged.
	 */
	public static void storeFECConfiguration(String fec, FECconfigResult fcr) {
		
		if(fcr == null) {
			LOGGER.error("DS: No FEC configuration for {} available.", fec);
			return;
		}
		
		try {
			File DSInfo = DSConfigurationXMLAPI.getOrCreateInfoFile();
			Document document = DSConfigurationXMLAPI.getDocument(DSInfo);
			DSConfigResult dsConfigResult = DSConfigurationXMLAPI.insertFECconfiguration(document, fec, fcr);
			Document changedDocument = dsConfigResult.getDocument();
			XmlUtils.writeDocument(DSInfo, changedDocument);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}
	
	/**
	 * Makes the FEC's boot and nfsinit symbolic links match the configuration by removing links
	 * that point elsewhere and creating missing ones. Every lookup below keeps the last entry
	 * whose name matches, or an empty string when none matches.
	 */
	public static void adjustFECConfiguration(String fec, FECconfigResult fcr) {
		
		if(fcr == null) {
			LOGGER.error("DS: No FEC configuration for {} available.", fec);
			return;
		}
		
		try {
			List<FESAversions> fv = FECConfigurationXMLAPI.getFESAVersions();
			List<TimingVersions> tv = FECConfigurationXMLAPI.getTimingVersions();
			List<Misc> mi = FECConfigurationXMLAPI.getMiscItems();
			List<OSImage> osi = FECConfigurationXMLAPI.getOSImages();
			
			String linkTargetOS = "";
			// Finds the PXE link name of the chosen image, e.g. an image whose link name is Y
			// gives linkTargetOS Y; this value is used for the comparison and the log lines, while
			// the new link is created to the image name itself.
			for(OSImage o: osi) {
				if(o.getName().equals(fcr.getOsImage().getName())) {
					linkTargetOS = o.getLinkName();
				}
			}
			
			File file;
			
			// Adjust OS image
			String PXE = "/common/tftp/csco/pxe/pxelinux.cfg/";
			String symLink = PXE + fec;
			file = new File(symLink);
			
			// A link already pointing at PXE + linkTargetOS is left alone; otherwise it is
			// replaced only when its fully resolved path does not contain the image name and the
			// FEC name does not start with asl.
			if(file.exists() && !Files.readSymbolicLink(file.toPath()).equals(PXE + linkTargetOS)) {
				String canonicalPath = file.getCanonicalPath();
				if(!canonicalPath.contains(fcr.getOsImage().getName()) && !fec.startsWith("asl")) {
					LabUtils.removeSymbolicLink(PXE, fec);
					LOGGER.info("DS: Symbolic link {} to {} removed.", PXE + fec, linkTargetOS);
					LabUtils.createSymbolicLink(PXE, fcr.getOsImage().getName(), fec);
					LOGGER.info("DS: OS image " + fcr.getOsImage().getName() + " adjusted for FEC {} to use {}.", fec, linkTargetOS);
				}
			} else if (!file.exists()) {
				LabUtils.createSymbolicLink(PXE, fcr.getOsImage().getName(), fec);
				LOGGER.info("DS: OS image " + fcr.getOsImage().getName() + " adjusted for FEC {} to use {}.", fec, linkTargetOS);
			} 
		
			
			// Adjust FESA version
			String state = fcr.getState();
			
			// Per-FEC nfsinit directory, always ending in a separator so link names can be
			// appended directly.
			String NFSINIT = "/common/export/nfsinit/" + fec + File.separator;
			
			File fecNFSInitDir = new File(NFSINIT);
			// The directory is created on demand; the second existence check still covers the case
			// where mkdirs failed.
			if(!fecNFSInitDir.exists()) {
				boolean created = fecNFSInitDir.mkdirs();
				LOGGER.info("Directory {} was missing. Created: {}", NFSINIT, created);
			}
		
			if(fecNFSInitDir.exists()) {
				
				String linkTargetDev = "";
				String linkTargetPro = "";
				for(FESAversions v: fv) {
					if(v.getFESAversion().equals(fcr.getFesaVersion().getFESAversion())) {
						linkTargetDev = v.getScriptDev();
						linkTargetPro = v.getScriptPro();
					}
				}

				// Adjust Timing version
				String linkTargetTiming = "";
				for(TimingVersions t: tv) {
					if(t.getTimingVersion().equals(fcr.getTimingVersion().getTimingVersion())) {
						linkTargetTiming = t.getScript();
					}
				}
			
				// Adjust user comfort version
				String linkTargetNiceShortcuts = "";
				for(Misc m: mi) {
					if(m.getName().equals(fcr.getMisc().getName())) {
						linkTargetNiceShortcuts = m.getScript();
					}
				}
				
				// Adjust FESA version based on state of FEC
				if(state.equals("development")) {
					
					// In development state, the pro link is dropped when its target differs from
					// linkTargetDev, then the dev link is deleted and recreated to point at
					// linkTargetDev. A state other than development or production leaves both FESA
					// links as they are.
					String symLinkPro = NFSINIT + fesaPROLinkName;
					
					file = new File(symLinkPro);
					if(file.exists() && !Files.readSymbolicLink(file.toPath()).equals(linkTargetDev)) { 
						
						LabUtils.removeSymbolicLink(NFSINIT, fesaPROLinkName);							
						LOGGER.info("DS: Symbolic link {} to {} removed.", NFSINIT + fesaPROLinkName, linkTargetPro);
					}

					symLink = NFSINIT + fesaDEVLinkName;
					file = new File(symLink);	
					
					if(file.exists()) {
						
						LabUtils.removeSymbolicLink(NFSINIT, fesaDEVLinkName);
						LOGGER.info("DS: Symbolic link {} removed.", NFSINIT + fesaDEVLinkName);
					} 
					
					// File.exists queries the file system again, so after a successful removal
					// above this branch recreates the link.
					if(!file.exists()) {
						
						LabUtils.createSymbolicLink(NFSINIT, linkTargetDev, fesaDEVLinkName);
						LOGGER.info("DS: Symbolic link " + fesaDEVLinkName + " to {} created in {}.", linkTargetDev, NFSINIT);
					} 
				} else if(state.equals("production")) {
					
					// Production mirrors the development branch with the roles of the two links
					// swapped.
					String symLinkDev = NFSINIT + fesaDEVLinkName;
					
					file = new File(symLinkDev);
					
					if(file.exists() && !Files.readSymbolicLink(file.toPath()).equals(linkTargetPro)) {
						
						LabUtils.removeSymbolicLink(NFSINIT, fesaDEVLinkName);
						LOGGER.info("DS: Symbolic link {} to {} removed.", NFSINIT + fesaDEVLinkName, linkTargetDev);
					} 

					symLink = NFSINIT + fesaPROLinkName;
					file = new File(symLink);
					if(file.exists()) {
						
						LabUtils.removeSymbolicLink(NFSINIT, fesaPROLinkName);
						LOGGER.info("DS: Symbolic link {} removed.", NFSINIT + fesaPROLinkName);
					} 
					
					if(!file.exists()) {
						
						LabUtils.createSymbolicLink(NFSINIT, linkTargetPro, fesaPROLinkName);
						LOGGER.info("DS: Symbolic link " + fesaPROLinkName + " to {} created in {}.", linkTargetPro, NFSINIT);
					} 
				} 

				// Adjust Timing version based on timing version of FEC			
				symLink = NFSINIT + timingLinkName;
				file = new File(symLink);
									
				// Unlike the FESA links, the timing link is kept when it already points at
				// linkTargetTiming and is recreated only after being removed.
				if(file.exists() && !Files.readSymbolicLink(file.toPath()).equals(linkTargetTiming)) {
					
					LabUtils.removeSymbolicLink(NFSINIT, timingLinkName);
					LOGGER.info("DS: Symbolic link {} to {} removed.", NFSINIT + timingLinkName, linkTargetTiming);
				} 
				
				if(!file.exists()) {
					
					LabUtils.createSymbolicLink(NFSINIT, linkTargetTiming, timingLinkName);
					LOGGER.info("DS: Symbolic link " + timingLinkName + " to {} created in {}.", linkTargetTiming, NFSINIT);
				} 
				
				// Adjust user comfort version
				symLink = NFSINIT + userComfortLinkName;
				file = new File(symLink);
				
				// When the shortcuts are turned off, the link is removed whatever it points to and
				// is not recreated; when they are on, a link whose target differs from NFSINIT +
				// linkTargetNiceShortcuts is replaced.
				boolean useNiceShortcuts = fcr.getMisc().isValue();
				if((file.exists() && !Files.readSymbolicLink(file.toPath()).equals(NFSINIT + linkTargetNiceShortcuts)) || !useNiceShortcuts) {
					
					LabUtils.removeSymbolicLink(NFSINIT, userComfortLinkName);
					LOGGER.info("DS: Symbolic link {} removed.", NFSINIT + userComfortLinkName);
				} 
				
				if(!file.exists() && useNiceShortcuts) {
					
					LabUtils.createSymbolicLink(NFSINIT, linkTargetNiceShortcuts, userComfortLinkName);
					LOGGER.info("DS: Symbolic link " + userComfortLinkName + " to {} created in {}.", linkTargetNiceShortcuts, NFSINIT);
				} 
				
			} else {
				LOGGER.error("DS: Directory {} does not exist. Please perform a regular release at least once.", fecNFSInitDir);
			}	
		} catch (Exception e) {
			// Any exception ends the adjustment at the point where it happened, so links handled
			// earlier keep their new state.
			LOGGER.error(e.getMessage());
		}
		
	}
	
	/**
	 * Rebuilds an FEC from the links on disk: the PXE link target selects the OS, and each entry
	 * of the nfsinit directory is matched against the known FESA, timing and miscellaneous
	 * scripts. Returns null only for a null name; an FEC without an nfsinit directory comes back
	 * without versions.
	 */
	public static FEC readFECConfiguration(String fecName) {
		
		if(fecName == null) {
			LOGGER.error("DS: No FEC configuration available for unknown FEC {}.", fecName);
			return null;
		}
		
		List<FESAversions> fv = FECConfigurationXMLAPI.getFESAVersions();
		List<TimingVersions> tv = FECConfigurationXMLAPI.getTimingVersions();
		List<Misc> mi = FECConfigurationXMLAPI.getMiscItems();
		List<OSImage> osi = FECConfigurationXMLAPI.getOSImages();
		
		FEC fec = new FEC(fecName);
		
		String PXE = "/common/tftp/csco/pxe/pxelinux.cfg/";
		String symLink = PXE + fecName;
		File file = new File(symLink);
		
		try {
			// The raw link target is compared, not a resolved path; an OS image matches when its
			// script contains that target, and a missing link is logged and leaves the OS unset.
			String linkName = Files.readSymbolicLink(file.toPath()).toString();
			for(OSImage os: osi) {
				if(os.getScript().contains(linkName))
					fec.setOs(linkName); 
			}
		} catch(Exception e) {
			LOGGER.error(e.getMessage());
		} 
		
		/*** determine FESA version ***/
		String fecDirectoryBasePath = "/common/export/nfsinit/";
		String fecDirectoryPath = fecDirectoryBasePath + fecName;
		
		File fecDir = new File(fecDirectoryPath);
		
		if(fecDir.exists()) {
			
			File[] files = fecDir.listFiles();
			
			for(int i = 0; i < files.length; i++) {
				try {
					String canPath = files[i].getCanonicalPath();
					String[] cp = canPath.split("/");
					
					// Keeps the last two components of the resolved path, e.g. /x/scripts/fesa-3.0
					// gives scripts/fesa-3.0, which is then searched for inside each known script
					// path.
					String cPath = cp[cp.length - 2] + File.separator + cp[cp.length - 1];
					// Later matches overwrite earlier ones; if a version's dev and pro scripts
					// both contain cPath, the pro script is the one kept.
					for(FESAversions v: fv) {
						if(v.getScriptDev().contains(cPath))
							fec.setFesaVersion(v.getScriptDev());
						if(v.getScriptPro().contains(cPath))
							fec.setFesaVersion(v.getScriptPro());
					}
					
					for(TimingVersions t: tv) {
						if(t.getScript().contains(cPath))
							fec.setTiming(t.getScript());
					}
					
					for(Misc m: mi) {
						if(m.getScript().contains(cPath))
							fec.setUserComfort(m.getScript());
					}
				} catch (IOException e) {
					LOGGER.error(e.getMessage());
				}
			}
			
		} else {
			LOGGER.info("DS: FEC {} is not configured yet.", fecName);
		}
		
		return fec;
	}
	
	/**
	 * Enables new selected deploy-units on FEC, keeps old deploy-units in backup directory in file system.
	 * 
	 * @param fec			String containing FEC name
	 * @param fcr			FECconfigResult containing FEC configuration
	 */
	public static void enableSelectedDeployUnintsOnFEC(String fec, FECconfigResult fcr) {
		
		if(fcr == null) {
			LOGGER.error("DS: No FEC configuration for {} available.", fec);
			return;
		}
		
		/*** backup all deploy-units currently installed on the FEC ***/
		
		String fecPath = FEC_BASE + fec;
		
		String backupDirectory = fecPath + File.separator + BACKUP_DIRECTORY;
		File backupDir = new File(backupDirectory);
		
		if(!backupDir.exists()) {
			try {
				backupDir.mkdirs();
				Thread.sleep(2000);
			} catch (Exception e) {
				LOGGER.error("DS: backup directory for FEC {} could not be created {}", fec, e.getMessage());
			}
		}
		
		// If the backup directory still cannot be found, backup and removal are skipped, but the
		// new deploy-units are still copied over the existing directories.
		if(backupDir.exists()) {
			
			File fecDir = new File(fecPath);
			// Only directories directly under the FEC path count as deploy-units; plain files
			// there are neither backed up nor removed.
			File[] duDirectories = fecDir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.isDirectory())
						return true;
					else
						return false;
				}
			});
			
			if(duDirectories != null) {
			
				// copy all content of DU directories to backup directory
				for(File d: duDirectories) {
					
					// Only the plain files of each deploy-unit directory are backed up; nested
					// directories are not copied.
					File[] duDirectoryContent = d.listFiles(new FileFilter() {
						public boolean accept(File pathname) {
							if (!pathname.isDirectory())
								return true;
							else
								return false;
						}
					});
					
					try {
						File destDir = new File(backupDirectory + File.separator + d.getName() + File.separator);
						
						// The backup directory itself appears in duDirectories; it is skipped here
						// and in removeDirectories.
						if(!d.getName().equals(BACKUP_DIRECTORY)) {
							LabUtils.createDirectory(destDir.getAbsolutePath());
							Thread.sleep(1000);
							LabUtils.copyFiles(duDirectoryContent, destDir);
						}
					} catch (Exception e) {
						// Nothing is removed or deployed without a backup of what is installed.
						LOGGER.error("DS: Unable to move DU directories to {}.", backupDirectory);
						return;
					}
				}
				
				// remove all DU directories so only the new ones will be present under FEC_BASE
				try {
					// Reached only when every backup copy succeeded; a removal failure is logged
					// and deployment continues.
					removeDirectories(duDirectories);
				} catch (FesaException e) {
					LOGGER.error(e.getMessage());
				}
			}
			} // END backup directory content
		
		try {
		
		/*** Copy selected deploy-units to FEC ***/
			
		File binaryRepository = new File(BINARY_REPOSITORY);
		
		Set<DSDeployUnit> selDUs = fcr.getSelectedDeployUnits();
			
		// collect all DU directories to create
		Set<File> newDUDirectories = new HashSet<>();
		
		for (DSDeployUnit du : selDUs) {
			String directoryName = du.getName();
			// Development deploy-units get a -d suffix, e.g. foo in development state becomes
			// directory foo-d, while any other state keeps the plain name.
			if(du.getState().equals("development"))
				directoryName = directoryName + "-d";
			
			
			newDUDirectories.add(new File(fecPath + File.separator + directoryName));
		}
		
		// list all DU directories in BINARY REPOSITORY BASE
		File[] duDirectoriesBRbase = binaryRepository.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					
					for (DSDeployUnit du : selDUs) {
						if(name.equals(du.getName()))
							return true;
					}
					return false;
					
				}
		});
		
		File[] duVersionDirectoriesBR;
		
		// duMap holds one version directory per deploy-unit name, and dus holds the plain files in
		// it, so two selected versions with the same name share a single entry.
		Map<String, File> duMap = new HashMap<>();
		Map<String, List<File>> dus = new HashMap<>();
		
		for(File duDir: duDirectoriesBRbase) {
			
			// Within a deploy-unit, only the subdirectory named after a selected version of that
			// same deploy-unit is kept.
			duVersionDirectoriesBR = duDir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						for (DSDeployUnit du : selDUs) {
							if(dir.getName().equals(du.getName()) && name.equals(du.getVersion()))
								return true;
						}
						return false;
					}
			});
			// Takes the directory of this DU's selected version; a DU with no matching version
			// throws here and aborts all remaining copies.
			duMap.put(duDir.getName(), duVersionDirectoriesBR[0]);
		}
		

		for(Map.Entry<String, File> entry: duMap.entrySet()) {
			
			File[] duFiles = entry.getValue().listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					if (!pathname.isDirectory())
						return true;
					else
						return false;
				}
			});
			
			dus.put(entry.getKey(), Arrays.asList(duFiles));

		}
		
		// create all DU directories
		
		for (File nDU : newDUDirectories) {
			// All target directories are created before any copy starts, with a two-second pause
			// after each.
			LabUtils.createDirectory(nDU.getAbsolutePath());
			Thread.sleep(2000);
		}
		
		// copy files from BINARY_REPOSITORY to new directories on FEC
		for(File nDU: newDUDirectories) { 
			String duName = nDU.getName();
			
			for(DSDeployUnit sDU : selDUs) {
				// Maps "name-d" back to "name".
				if(duName.equals(sDU.getName()) || duName.equals(sDU.getName() + "-d"))
					duName = sDU.getName();
			}
				
			// duName is now the plain deploy-unit name, which is the key under which dus stores
			// that unit's files.
			File[] filesToCopy = dus.get(duName).toArray(new File[0]);
			LabUtils.copyFilesRecursively(filesToCopy, nDU);
		}
		
		// set DU script executable
		for(File nDU: newDUDirectories) {
			
			File[] execFiles = nDU.listFiles(new FileFilter() {
				public boolean accept(File pathname) {	
					// A file is made executable when the directory name contains the file name,
					// e.g. file foo in directory foo-d, or when the file name contains .sh.
					if (nDU.getName().contains(pathname.getName()) || pathname.getName().contains(".sh"))
						return true;
					else
						return false;
				}
			});
			
			for(File f: execFiles) {
				// Mode 775 gives owner and group read, write and execute, and others read and
				// execute.
				LabUtils.makeFileExecutable(f.getAbsolutePath(), "775");
			}
		}
	} catch (Exception e) {
		// A failure in the copy stage is only logged, so the FEC may be left with part of the new
		// deploy-units after the old ones were already removed.
		LOGGER.error(e.getMessage());
		}	
		
	}
	
	/**
	 * Removes existing directories from a given list.
	 * 
	 * @param directories 	Array of File containing all directories to be deleted
	 * @throws FesaException
	 */
	public static void removeDirectories(File[] directories) throws FesaException {
		
		try {
			for(File directory: directories) {

				// Entries named backup are skipped by name alone, wherever they sit.
				if(!directory.getName().equals(BACKUP_DIRECTORY)) {
					LOGGER.info("DS: Removing directory {}", directory);
					
					String cmd = "rm -rf " + directory + File.separator; 
					LOGGER.info(cmd);

					// pass the path as a single argument so it is never split into several targets
					Process rm = Runtime.getRuntime().exec(new String[] {"rm", "-rf", directory + File.separator});

					ParallelStream output = new ParallelStream(rm.getInputStream());
					ParallelStream errors = new ParallelStream(rm.getErrorStream());

					output.start();
					errors.start();

					// Each rm finishes before the next starts, and the first non-zero exit aborts
					// the remaining removals.
					rm.waitFor();

					if (rm.exitValue() != 0) {
						throw new FesaException("DS: Exception during removal of directory.");
					}
				} else {
					LOGGER.info("DS: Skipping backup directory.");
				}
			}
		} catch(Exception e) {
			System.err.println(e.getMessage());
			LOGGER.error(e.getMessage(), e.fillInStackTrace());
			// The rethrown exception carries only the message, not the cause.
			throw new FesaException(e.getMessage());
		}
	}
	
}
