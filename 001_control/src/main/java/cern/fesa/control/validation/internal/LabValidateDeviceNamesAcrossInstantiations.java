package cern.fesa.control.validation.internal;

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
            // Instance files are searched under src/test of the project; the entity passed in only
            // gates the check and is not itself read.
            String fecPath = projectPath + File.separator + "src" + File.separator + "test";

            List<File> fecDirectories = LabUtils.findFECDirectories(fecPath);

            List<String> allNames = new ArrayList<String>();
            Map<InstantiationClass, List<String>> allNamesPerFile = new HashMap<InstantiationClass, List<String>>();

            // get all names
            for (File fec : fecDirectories) {

                List<File> allInstances = LabUtils.findInstanceFiles(fec);
                // One list is kept per FEC directory and shared by every instance file in it, so
                // each file's map entry holds the names of all files read so far in that FEC.
                List<String> allNamesPerFEC = new ArrayList<String>();

                for (File instance : allInstances) {

                    FesaDocument i = new FesaDocument(instance);
                    FesaEntity iEntity = i.read();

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
                        allNamesPerFile.put(iClass, allNamesPerFEC);
                    }
                }
            }

                try {
                    List<String> firstList = new ArrayList<String>();
                    int f = 0;
                    String firstFecName = "";
                    // Only the first entry yielded by the HashMap is taken as the reference list,
                    // so which FEC is compared against the others depends on hash iteration order.
                    for (Map.Entry<InstantiationClass, List<String>> entry : allNamesPerFile.entrySet()) {
                        if (f == 0){
                            firstFecName = entry.getKey().getFecName();
                            firstList.addAll(entry.getValue());
                        }
                        f++;
                    }

                    // The counter is reset so the entry skipped below is the same first entry that
                    // filled firstList.
                    f=0;
                    for (String first: firstList){
                        for (Map.Entry<InstantiationClass, List<String>> entry : allNamesPerFile.entrySet()) {
                            // f is never reset inside the outer loop, so the first map entry is
                            // skipped only while checking the first name; for later names every
                            // entry, including the first, is compared.
                            if (f>0){
                                String fecName = entry.getKey().getFecName();
                                List<String> others = entry.getValue();

                                for(String other : others){
                                    // Entries whose FEC name equals the reference FEC are ignored,
                                    // so duplicates within one FEC are not reported.
                                    if ((!firstFecName.equals(fecName)) && (first.equals(other))){
                                            String message = "Device-instance name '"
                                                    + first + "' is a duplicate on FECs " + firstFecName + " and "
                                                    + fecName + ".";
                                            // The same name found in several instance files yields
                                            // one warning per matching pair, with no XPath
                                            // location.
                                            issues.add(new FesaDocumentError(level, message, -1, -1, null));
                                    }
                                }
                            }
                            f++;
                        }
                    }
                } catch (Exception e) {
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

        // Duplicate names span several files, so this rule reports only and changes nothing.
        return false; // NOT POSSIBLE HERE
    }

}
