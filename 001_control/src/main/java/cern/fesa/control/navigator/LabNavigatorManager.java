/*
 * Packages a FEC instance, together with the design files of its classes, into a zip and starts an
 * external FEX process on it. prepare resolves the FEX launch path for the instance's FESA version
 * and writes server properties, namely the FEC's timing network read from its timing file. It then
 * writes, for each class named in the instance, the class design and a copy of the instance file
 * into a per-class folder of the zip. launch recomputes the same zip path, refuses to run without
 * it, and builds the command line from the current release environment and the instance's FESA
 * version. The launch path is kept in a field set by prepare, so prepare must run on the same
 * object before launch.
 */
package cern.fesa.control.navigator;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.FecTiming;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lab specific navigator manager that includes the timing network of a {@link cern.fesa.model.entity.Fec Fec} as a property for the servers
 * when launching the FEX.
 * <p>
 * Prepares a zip file for FEX containing the list of classes muxed in the device and it's correspondent design files.
 * The structure of the zip file contents is:
 * 
 * <pre>
 * |- server.properties
 * |- FirstClass.version
 * |  |- FirstClass.version.design
 * |  |- FEC-name.instance
 * |- SecondClass.version
 * |  |- SecondClass.version.design
 * |  |- FEC-name.instance
 * ...
 * </pre>
 */
public class LabNavigatorManager extends DefaultNavigatorManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabNavigatorManager.class);
    private static final String DEV = "dev";
    private static final String INT = "int";
    private static final String PRO = "pro";
    
    /**
     * Set by prepare from navigatorLocation and read by launch; it stays empty until prepare
     * handles an instantiation document.
     */
    private String launchPathFEX = "";

    /**
     * Server properties containing the timing network of the FEC.
     * 
     * @see DefaultNavigatorManager#getServerProperties(FesaDocument)
     */
    @Override
    protected Properties getServerProperties(FesaDocument fesaDocument) {
        Properties serverProperties = new Properties();
        try {
            // The instance document sits in the FEC folder, so the timing file is that folder's
            // name plus Timing.xml, as written by the instantiation manager.
            final File fec = fesaDocument.getParentFile();

            // add timing network information
            final FecTiming timing = new FecTiming(XmlUtils.buildDocument(new File(fec,fec.getName()+"Timing.xml")));
            String timingNetwork = timing.getTimingNetwork();
            serverProperties.put("tgmNetworkName", timingNetwork);

        } catch (Exception e) {
            // Errors are only logged, so prepare still writes server.properties, just without
            // tgmNetworkName.
            LOGGER.error("Could not get server properties for {}: {}", fesaDocument.getName(), e.getMessage());
        }

        return serverProperties;
    }
    
    @Override
    public File prepare(FesaDocument fesaDocument) throws FesaException {
    
        final File fec = fesaDocument.getParentFile();
        LOGGER.debug("Preparing FEX zip file for FEC {} with {} ", fec.getName(), fesaDocument);
        // The deploy unit folder is three levels above the FEC folder and the workspace four; for
        // deploy unit "du" and FEC "fec1" the zip becomes du_fec1.zip inside the fec1 folder.
        final File deployUnit = fec.getParentFile().getParentFile().getParentFile();
        final File workspace = fec.getParentFile().getParentFile().getParentFile().getParentFile();
        final File zipFile = new File(fec, deployUnit.getName() + "_" + fec.getName() + ".zip");
        
        // For any other document no zip is written, yet the expected zip path is still returned.
        if(fesaDocument.isInstantiationClass()){
            InstantiationClass instance = fesaDocument.read();
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("FESA_VERSION", instance.getFesaVersion().toString());
            // Replaces (FESA_VERSION) in the navigator location with the instance's version, using
            // parentheses as placeholder delimiters.
            launchPathFEX= StringUtils.replaceParameters(navigatorLocation, parameters,"(",")");

            LOGGER.trace("Launch path for FEX: {}.",launchPathFEX);
            
            try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zipFile))) {
                // write server properties
                stream.putNextEntry(new ZipEntry("server.properties"));
                Properties serverProperties = getServerProperties(fesaDocument);
                // Properties.store also writes header comment lines before the key=value lines;
                // the empty string is the comment text.
                serverProperties.store(stream, "");
                stream.closeEntry();

                // One buffer is reused for every file copied into the zip.
                byte[] buffer = new byte[1024];
                int length;
                for (String className : instance.getClassNames()) {
                    // Designs are looked up at workspace/Class/src/Class plus the design
                    // extension, regardless of the class version.
                    FesaDocument design = new FesaDocument(workspace, className + File.separator + LabConstants.SRC_FOLDER + File.separator
                                    + className + LabConstants.DESIGN_EXTENSION);
                    if(design.exists()){
                        FesaEntity entity = design.read();
                        // The zip folder name comes from the design's own name and version, for
                        // example "MyClass.2.0".
                        String entry = entity.getName() + "." + entity.getVersion();
                        
                        // Add the class design file
                        stream.putNextEntry(new ZipEntry(entry + "/" + entry + LabConstants.DESIGN_EXTENSION));
                        try(FileInputStream fis = new FileInputStream(design)){
                            while ((length = fis.read(buffer)) > 0) {
                                stream.write(buffer, 0, length);
                            }
                        }
                        stream.closeEntry();
                        // Add the class instance file
                        stream.putNextEntry(new ZipEntry(entry + "/" + fec.getName() + LabConstants.INSTANCE_EXTENSION));
                        try(FileInputStream fis = new FileInputStream(fesaDocument)){
                            while ((length = fis.read(buffer)) > 0) {
                                stream.write(buffer, 0, length);
                            }
                        }
                        stream.closeEntry();
                    }else{
                        // Caught by the catch below and rewrapped, so callers see the generic
                        // message with this one as the cause.
                        throw new FesaException("Could not prepare zip file for FEX. File "+design+" not found");
                    }
                }
            } catch (Exception e) {
                throw new FesaException("Could not prepare zip file for FEX", e);
            }
        }
        return zipFile;
    }
    
    @Override
    public void launch(FesaDocument fesaDocument) throws FesaException {
        final File fec = fesaDocument.getParentFile();
        final File deployUnit = fec.getParentFile().getParentFile().getParentFile();
        // Must match the name built in prepare, since the two methods agree on the zip only
        // through this path.
        final File zipFile = new File(fec, deployUnit.getName() + "_" + fec.getName() + ".zip");
        
        if (!zipFile.exists()) {
            throw new FesaException("Preparation for " + fesaDocument.getName() 
            	+ " must be done before launching the FEX. A zipped file containing the FESA class design and the instance file is required for FEX.");
        }
        
        String[] cmd = {};
        FesaEntity entity = fesaDocument.read();
        //test environment and selected FESA version
        ReleaseEnvironment releaseEnvironment = ServiceLocator.getService(ReleaseManager.class).getCurrentReleaseEnvironment();
        String envName = releaseEnvironment.getName();
        // This default FEX config applies when the environment name matches none of the branches
        // below; in that case envName is passed through unchanged into the server list argument.
        String fexState = DEV;
        //Only instantiation files can be launched
        if (entity instanceof InstantiationClass) {
            InstantiationClass instance = (InstantiationClass) entity;
            Version fesaVersion = instance.getFesaVersion();
            // {state} is replaced below with the mapped environment name.
            String vmargs = "--vmargs=\"-Dcmw.directory.client.serverList=cmw{state}00a.directory.example:5021\""; 
            // Production and in-use map to pro for both values; integration uses int in the server
            // list while FEX still gets --config=dev.
            if (envName.equals(LabConstants.STATE_PRODUCTION) || envName.equals(LabConstants.STATE_INUSE)) { //FEX in Production Mode
                envName = PRO;
                fexState = PRO;
            } else if (envName.equals(LabConstants.STATE_DEVELOPMENT)) { //FEX in Development Mode
                envName = DEV;
                fexState = DEV;
            } else if (envName.equals(LabConstants.STATE_INTEGRATION)) { //Integration directory, FEX in Development Mode
                envName = INT;
                fexState = DEV;
            }
            vmargs = vmargs.replace("{state}", envName);
            // From 4.2.0 on, FEX takes its config, the zip and the JVM arguments as options; older
            // versions get only the zip path.
            if (fesaVersion.greaterOrEqual(new Version("4.2.0"))){
                cmd = new String[] { launchPathFEX, "--config=" + fexState, "--args", zipFile.getAbsolutePath(), vmargs };
            } else {
                cmd = new String[] { launchPathFEX, zipFile.getAbsolutePath() };
            }
        }
        LOGGER.debug("Executing {}", String.join(" ", cmd));
        try {
            // The process is started without waiting for it or reading its output.
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            throw new FesaException("Could not launch the FEX: " + e.getMessage(), e);
        }
    }


}
