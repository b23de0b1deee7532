/*
 * Warns when a device-instance name is used on more than one FEC of the project. execute runs only
 * for an InstantiationClass entity but reads its data from disk. It finds each FEC directory under
 * the project's source test folder, parses every instance file there, and maps each parsed
 * instantiation to the list of its device names. A second pass compares those lists across FECs
 * and adds one warning per matching pair of name occurrences. fix reports false, as no repair is
 * offered.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Checks if device instances are globally unique.
 *
 *
 *
 */
public class LabValidateDeviceNamesAcrossInstantiations implements ValidationRule{

    private static final Logger LOGGER = LoggerFactory.getLogger(LabValidateDeviceNamesAcrossInstantiations.class);


    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
        FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;

        try{
        if (entity instanceof InstantiationClass) {
            // The path is built by joining the project path and the two folder constants as plain
            // strings. The entity itself is used only for the type check above.
            String fecPath = projectPath + File.separator + LabConstants.SRC_FOLDER + File.separator + LabConstants.TEST_FOLDER;

            List<File> fecDirectories = LabUtils.findFECDirectories(fecPath);

            List<String> allNames = new ArrayList<String>();
            Map<InstantiationClass, List<String>> allNamesPerFile = new HashMap<InstantiationClass, List<String>>();

            // get all names
            for (File fec : fecDirectories) {

                List<File> allInstances = LabUtils.findInstanceFiles(fec);
                // Each instance file's map entry holds the names of that file only.
                List<String> allNamesPerFEC = new ArrayList<String>();

                for (File instance : allInstances) {

                    FesaDocument instanceDocument = new FesaDocument(instance);
                    // A read or parse failure here escapes to the outer catch, which logs it and
                    // returns the list while it is still empty. Warnings are only added in the
                    // later pass.
                    FesaEntity iEntity = instanceDocument.read();

                    if (iEntity instanceof InstantiationClass) {
                        InstantiationClass iClass = (InstantiationClass) iEntity;

                        List<Element> instanceElems = iClass.getAllDeviceElements();
                        for (Element instanceElement : instanceElems) {
                            String deviceInstanceName = instanceElement.getAttribute("name");

                            if (!allNames.contains(deviceInstanceName)) {
                                allNames.add(deviceInstanceName);
                            }

                            allNamesPerFEC.add(deviceInstanceName);
                        }
                        // The list is replaced right after being stored, so no two map entries
                        // share one list object.
                        allNamesPerFile.put(iClass, allNamesPerFEC);
                        allNamesPerFEC = new ArrayList<String>();
                    }
                }
            }

                try {
                    // Every file is taken in turn as the reference and compared with the files of
                    // the FECs whose names sort after its own, so each pair of FECs is compared once.
                    for (Map.Entry<InstantiationClass, List<String>> firstEntry : allNamesPerFile.entrySet()) {
                        String firstFecName = firstEntry.getKey().getFecName();
                        // Each name occurrence is matched separately, so a name listed twice in
                        // one file and once on another FEC produces two warnings.
                        for (String first: firstEntry.getValue()){
                            for (Map.Entry<InstantiationClass, List<String>> entry : allNamesPerFile.entrySet()) {
                                String fecName = entry.getKey().getFecName();
                                List<String> others = entry.getValue();

                                for(String other : others){
                                    // Entries of the reference FEC itself are ignored, so duplicates
                                    // within one FEC are not reported.
                                    if ((firstFecName.compareTo(fecName) < 0) && (first.equals(other))){
                                            String message = "Device-instance name '"
                                                    + first + "' is a duplicate on FECs " + firstFecName + " and "
                                                    + fecName + ".";
                                            issues.add(new FesaDocumentError(level, message, -1, -1, null));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure during the comparison keeps the warnings already added, and they
                    // are returned below.
                    e.printStackTrace();
                    LOGGER.error(e.getMessage());
                }
            }
      } catch (Exception e) {
         LOGGER.error("Could not apply device instance name check across instantiations rule: " + e.getMessage());
      }
        return issues;
    }


    @Override
    public boolean fix(File projectPath, FesaEntity entity) {

        return false; // NOT POSSIBLE HERE
    }

}
