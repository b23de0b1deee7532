/*
 * Extends the default instantiation flow with lab additions. After the base class creates a FEC
 * folder, createFec writes a per-FEC timing file by running an XSLT over the deploy unit with
 * XIncludes resolved, then stores the chosen timing network in that file. For the "NONE" network
 * it also copies a timing simulation template into the test folder. createInstance lets the base
 * class build the instance document, then, for deploy units above FESA 5.0.2, sets each class's
 * global device name and saves the document. getFecConfigs advertises the timing network choices
 * that createFec later reads back from its fecConfigs argument.
 */
package cern.fesa.control.instantiation;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.FecTiming;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lab specific instantiation manager that adds the timing network configuration of a FEC and sets the global
 * device names of new {@link InstantiationClass} instances.
 */
public class LabInstantiationManager extends DefaultInstantiationManager{

    private static final Logger LOGGER = LoggerFactory.getLogger(LabInstantiationManager.class);
    /**
     * Appended to the FEC name, so FEC "abc" gets "abcTiming.xml" in its folder;
     * LabNavigatorManager reads the file back under the same name.
     */
    private static final String TIMING_FILE_EXTENSION = "Timing.xml";
    private static final String FEC_NAME_PARAM = "FEC-NAME";
    
    /** The name (and path) of the fec generator file */
    public static final String FEC_GENERATOR_FILE = "lab/deployment/FESA_FecTemplate.xslt";
    
    private static final String TIMING_NETWORK = "Timing network";

    /**
     * Index 0 (SIS) is the default when the caller gives no network, and index 4 ("NONE") triggers
     * the simulation config copy.
     */
    private static final String[] TIMING_NETWORK_VALUES = { "SIS", "ESR", "UNI", "FAIR", "NONE" };
    
    private static String RELEASE_PARAMETER = "FESA_RELEASE";
    /**
     * Path below the framework location; the ${FESA_RELEASE} placeholder is filled with the deploy
     * unit's FESA version before copying.
     */
    private static String SIM_TIMING_FILE_TEMPLATE = "/${"
	    + RELEASE_PARAMETER + "}/fesa-model-gsi/xml/templates/TimingSimulationConfigTemplate.xml";

    /**
     * {@inheritDoc}
     * Adds the creation and update of the lab specific FecTiming file as well 
     * as the TimingSimulationConfig.xml when the timing network is set to "NONE".
     */
    @Override
    public File createFec(FesaDocument deployUnit, String fecName, Map<String,String> fecConfigs) throws FesaException {
        // first, call super implementation to create the FEC folder itself
        File fecFolder = super.createFec(deployUnit, fecName, fecConfigs);

        // add timing data to FecTiming file
        File timingFile = new File(fecFolder, fecName + TIMING_FILE_EXTENSION);
        // Stays empty when the timing file already existed, so the simulation config is only
        // copied when the timing file is created in this call.
        String timingNetwork = "";
        try {
            if (!timingFile.exists()) {
                // The stylesheet is looked up for the deploy unit's FESA version, so each version
                // uses its own generator.
                File xslt = ResourceLocator.getInstance().getCodegenCoreResource(FEC_GENERATOR_FILE, deployUnit.read().getFesaVersion(), ResourceLocator.ResourceType.XML);
                Transformer transformer = transformerFactory.newTransformer(new StreamSource(xslt));
                transformer.setParameter(FEC_NAME_PARAM, fecName);
                // The deploy unit is expanded with its XIncludes before the transform, and the FEC
                // name is passed in as a stylesheet parameter.
                transformer.transform(new DOMSource(XmlUtils.buildXIncludeDocument(deployUnit)), new StreamResult(timingFile));
                // Apply the timing network from the fec configs
                timingNetwork = TIMING_NETWORK_VALUES[0];
                // The key is the one advertised by getFecConfigs; if the caller sent no value, SIS
                // is kept.
                if (fecConfigs.containsKey(TIMING_NETWORK)) {
                    timingNetwork = fecConfigs.get(TIMING_NETWORK);
                }
                // The generated file is parsed again and written back so the timing network lands
                // in the same file the transform just produced.
                FecTiming fecTiming = new FecTiming(XmlUtils.buildDocument(timingFile));
                fecTiming.setTimingNetwork(timingNetwork);
                // Write document to file
                XmlUtils.writeDocument(timingFile, fecTiming.getXmlDocument());
            }
            
            // If the timing network is set to "NONE", additionally create the TimingSimulationConfig.xml file
            if (timingNetwork.equals(TIMING_NETWORK_VALUES[4])) {

                String frameworkLocation = ServiceLocator.getService(ResourceLocator.class).getFrameworkLocation();
                LOGGER.trace(
            	    "LabInstantiationManager.createFec() create timing simulation config file");

                HashMap<String, String> parameters = new HashMap<String, String>();

    		final DeployUnit du = deployUnit.read();
    		parameters.put(RELEASE_PARAMETER, du.getFesaVersion().toString());

                String tsTemplatePath = StringUtils.replaceParameters(frameworkLocation + SIM_TIMING_FILE_TEMPLATE, parameters);

                // The target lies in the directory holding the deploy unit document, under the
                // test folder and a subfolder named after the FEC.
                String tsConfigPath = deployUnit.getParent() + File.separator + LabConstants.TEST_FOLDER + File.separator + fecName
            	    + File.separator + "TimingSimulationConfig.xml";
                LOGGER.trace("LabInstantiationManager.createFec() copy " + tsTemplatePath + " to " + tsConfigPath);
                LabUtils.copyFile(tsTemplatePath, tsConfigPath);

            }
            return fecFolder;
        } catch (Exception e) {
            // Any failure after the base class returns, including the simulation copy, is reported
            // as a timing file error.
            throw new FesaException("Could not create timing file for " + fecName, e);
        }
    }
    
    /**
     * Exposes a single option, the timing network, with its five allowed values, in an immutable
     * map.
     */
    @Override
    public Map<String,String[]> getFecConfigs() {
    	return Collections.singletonMap(TIMING_NETWORK, TIMING_NETWORK_VALUES);
    }

    @Override
    public FesaDocument createInstance(FesaDocument deployUnit, File fecFolder, String instanceName, FesaDocument baseInstance) throws FesaException {
        FesaDocument newInstance = super.createInstance(deployUnit, fecFolder, instanceName, baseInstance);
        // Only versions strictly above 5.0.2 get global device names; an instance for 5.0.2 itself
        // is returned as the base class built it.
        if(deployUnit.read().getFesaVersion().greaterThan(new Version(5, 0, 2))){
            // update the global device names of the newly created instance
            final InstantiationClass instance = newInstance.read();
            // The name is built from the whole instance, and that call is repeated once for each
            // class the instance contains.
            for(String fesaClassName : instance.getClassNames()){
                final String globalDeviceName = LabUtils.createGlobalDeviceName(instance);
                instance.setClassGlobalDeviceName(fesaClassName, globalDeviceName);
                LOGGER.info("Setting global device name to {}.", globalDeviceName);
            }
            // Changes made on the read entity are persisted only by this write.
            newInstance.write(instance);
        }
        return newInstance;
    }
}
