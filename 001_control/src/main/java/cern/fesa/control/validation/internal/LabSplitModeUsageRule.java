/*
 * Warns when a deploy-unit executable holds both a server and an rt child. execute walks each
 * executable found by XPath, records in a bit mask which of the two child kinds appear, and adds
 * one warning for each executable carrying both. fix makes no change and reports false.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Checks if both server and rt parts are specified in the executable tag of the deploy-unit file
* (split mode), which the FESA release procedure does not support.
*
*
*
*/
public class LabSplitModeUsageRule implements ValidationRule{

    private static final Logger LOGGER = LoggerFactory.getLogger(LabSplitModeUsageRule.class);

    // search paths
    private static final String EXECUTABLE_XPATH = "deploy-unit/executable"; //$NON-NLS-1$


    /**
     * Any entity other than a DeployUnit yields an empty list. A FesaException while querying
     * stops the scan, but the warnings gathered before it are still returned.
     */
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

        try{

        if (entity instanceof DeployUnit) {

            List<Element> executable = ((DeployUnit)entity).getElements(EXECUTABLE_XPATH);

            for (Element exe : executable) {
                if (exe.hasChildNodes()){

                    NodeList nodes = exe.getChildNodes();
                    // An executable needs at least two child nodes to hold both kinds, so one with
                    // a single child is skipped without scanning.
                    if (nodes.getLength() > 1){

                        int elementCounter = 0;
                        Node offendingNode = null;

                        for (int i = 0; i < nodes.getLength(); i++){
                            Node node = nodes.item(i);
                            // Text and comment nodes between the children are passed over; only
                            // element names count.
                            if (node instanceof Element) {
                                if (node.getNodeName().equals("server")){
                                    // OR-ing keeps the mask stable when a kind repeats, so two
                                    // server elements still give 1, not 2.
                                    elementCounter |= 1;
                                    // Whichever matching element comes last in document order
                                    // becomes the node the warning points at.
                                    offendingNode = node;
                                }

                                if (node.getNodeName().equals("rt")){
                                    elementCounter |= 2;
                                    offendingNode = node;
                                }
                            }
                        }


                        // A server (1) and an rt (2) element both sit under this executable; one
                        // kind alone is accepted.
                        if (elementCounter == 3){

                            String message = "FESA release procedure does not work for FESA software in split mode. Please provide your own.";
                            errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(offendingNode)));
                        }
                    }

                }
            }
        }

        } catch (FesaException e) {
            LOGGER.error(e.getMessage());
        }

        return errors;
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        // This rule has no automatic repair, so false reports that nothing was changed.
        return false;


    }

}
