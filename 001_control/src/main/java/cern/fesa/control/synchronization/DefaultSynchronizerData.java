/*
 * Gathers everything needed to synchronize one FESA document: the parsed entity, its name and FESA
 * version, a code-generation configuration, a map of generator parameters and a set of source and
 * generated directories. The constructor does all the work in order: it reads the document, reuses
 * or loads the configuration through the synchronizer's per-version map, fills the parameters,
 * then derives the directories from the document's location, creates the source folders and clears
 * and recreates the generated ones. Callers read the public fields directly once construction
 * returns.
 */
package cern.fesa.control.synchronization;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.generation.GeneratorConfiguration;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DefaultSynchronizerData {
    /**
     * Holds the directories derived in the constructor; every field is assigned there.
     */
    public class DefaultSynchronizerDataFiles {
        public File src;
        public File projectDir;
        
        public File srcNamed;
        public File srcRT;
        public File srcServer;
        
        public File generatedCpp;
        public File generatedCode;
        public File generatedXml;
    }
    public DefaultSynchronizerDataFiles files = new DefaultSynchronizerDataFiles();
    /**
     * Both collaborators are obtained when the object is created and are used inside the
     * constructor.
     */
    public ResourceLocator resourceLocator = ResourceLocator.getInstance();
    public ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);

    public FesaEntity entity;
    public String entityName;
    public Version entityFesaVersion;
    public GeneratorConfiguration config;
    public Map<String, String> params;
    
    public DefaultSynchronizerData(DefaultSynchronizer synchronizer, FesaDocument fesaDocument, boolean localCompile, boolean deleteGeneratedCode) throws FesaException {
        entity = fesaDocument.read();
        entityName = entity.getName();
        entityFesaVersion = entity.getFesaVersion();
        
        // Code generation configurations are cached per FESA version.
        config = synchronizer.codegenConfigs.get(entityFesaVersion);
        // On a miss the configuration is loaded and stored, so later documents with the same FESA
        // version reuse it.
        if (config == null) {
            config = synchronizer.getConfiguration("codeGenerationConfig.xml", entityFesaVersion);
            synchronizer.codegenConfigs.put(entityFesaVersion, config);
        }
        
        String fwklocation = resourceLocator.getFrameworkLocation();
        
        params = new HashMap<String, String>();
        params.put("FESA_VERSION", entity.getFesaVersion().toString());
        params.put("IS_LOCAL_FRAMEWORK", Boolean.toString(localCompile));
        // Both keys receive the same framework location.
        params.put("LOCAL_RESOURCES", fwklocation);
        params.put("LOCAL_PATH", fwklocation);
        params.put("name", entityName);
        params.put("FESA_CLASS_XML_DELIVERY_PATH", releaseManager.getClassReleasePath());

        files.src = fesaDocument.getParentFile();
        // The project directory is one level above the source folder.
        files.projectDir = files.src.getParentFile();
        
        files.srcNamed = new File(files.src, entityName);
        files.srcRT = new File(files.srcNamed, LabConstants.RT_FOLDER);
        files.srcServer = new File(files.srcNamed, LabConstants.SERVER_FOLDER);
        
        // mkdirs also creates the entity-named folder above these two.
        files.srcRT.mkdirs();
        files.srcServer.mkdirs();
        
        File generated = new File(files.projectDir, LabConstants.GENERATED_FOLDER);
        files.generatedCpp = new File(generated, LabConstants.CPP_FOLDER);
        files.generatedXml = new File(generated, LabConstants.XML_FOLDER);
        // Resolves to generatedCpp/entityName/GENERATED_CODE_FOLDER, so it is removed whenever the
        // C++ folder is cleared.
        files.generatedCode = new File(files.generatedCpp, entityName + File.separator + LabConstants.GENERATED_CODE_FOLDER);
        
        // C++ output is wiped only on request, while the XML output is always cleared.
        if (deleteGeneratedCode) {
            synchronizer.deleteGeneratedDir(files.generatedCpp);
        }
        synchronizer.deleteGeneratedDir(files.generatedXml);
        
        // Recreates the cleared folders (and the C++ folder as a parent) so later generation steps
        // can write into them.
        files.generatedCode.mkdirs();
        files.generatedXml.mkdirs();
    }

}
