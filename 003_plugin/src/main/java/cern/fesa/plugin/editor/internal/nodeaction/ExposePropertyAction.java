package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClassUtils;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Action that exposes the selected field(s) as properties.
 *
 */
public class ExposePropertyAction extends AbstractItemAction {

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ExposePropertyAction.class);
    /**
     * Used as the action label and as the undo description.
     */
    private static final String EXPOSE_FIELD = "Expose field(s) as property";
    private final List nodes;
    /**
     * Field initialisers run after the super constructor, so this.manager is the manager passed to
     * AbstractItemAction here.
     */
    private PropertyInsertionAction action = new PropertyInsertionAction(this.manager);

    public ExposePropertyAction(AbstractNodeActionManager manager, List nodeList) {
        super(manager, EXPOSE_FIELD);
        nodes = nodeList;
    }

    public String getUndoDescription() {
        return EXPOSE_FIELD;
    }

    @Override
    public void run() {
        super.run();

        // The edit runs only if validateEdit allows it. beginNodeAction and endNodeAction bracket
        // every insertion so the whole batch is one node action.
        if (validateEdit(this.manager.getModel(), this.manager.getWorkbenchWindowShell())) {
            this.manager.beginNodeAction(this);

            try {
                // The design is built from the first selected node's document, so all selected
                // nodes are taken to belong to that document. An empty selection throws.
                DesignClass design = (DesignClass) FesaEntityFactory.newFesaEntity(((Node) nodes.get(0)).getOwnerDocument());
                String projectName = design.getName();
                if(!projectName.isEmpty()){
                    for (Iterator iterator = nodes.iterator(); iterator.hasNext();  ) {
                        List<Element> fieldsToReference = new ArrayList<Element>();
                        Element selectedNode = (Element)iterator.next();
                        // Each selected element must have a name attribute; a missing one throws a
                        // NullPointerException.
                        String fieldName = selectedNode.getAttributes().getNamedItem("name").getNodeValue();
                        // multiplexed takes priority over cycle-bound. If neither attribute is
                        // present, the field is not cycle-bound.
                        Node cycle = selectedNode.getAttributes().getNamedItem("multiplexed") != null ? selectedNode.getAttributes().getNamedItem("multiplexed") : selectedNode.getAttributes().getNamedItem("cycle-bound");
                        boolean isCycleBound = cycle != null && Boolean.parseBoolean(cycle.getNodeValue());
                        fieldsToReference.add(selectedNode);
                        // The parent element's tag name selects the field category, which then
                        // maps to the GSI property category.
                        String fieldType = selectedNode.getParentNode().getNodeName();
                        String category = DesignClassUtils.getFieldGSIPropertyCategory(DesignClass.FieldCategory.getValue(fieldType)).toString();
                        String cappedField = StringUtils.capitalizeFirstLetter(fieldName);
                        // Check whether the field is global data or device data
                        boolean isGlobal = isGlobalDeviceData(selectedNode);
                        String getterName = "Get" + cappedField;
                        String setterName = "Set" + cappedField;
                        //Check if property has already been created
                        if (design.getPropertyByName(cappedField)==null) {
                            Element newProp = action.insertProperty(design, fieldName, isGlobal, category, getterName, setterName, isCycleBound);
                            action.insertReferences(newProp, fieldsToReference);
                        } else {
                            LOGGER.error("Property is already created.");
                        }
                    }
                } else {
                    LOGGER.error("Project name could not be determined.");
                }
            } catch (FesaException e) {
                LOGGER.error("Error adding property", e);
            } finally {
                // Ends the node action even when a runtime exception escapes the loop (only
                // FesaException is caught).
                this.manager.endNodeAction(this);
            }
        }
    }

    /**
     * Method used to decide whether the field at the node is global or not. This is done by walking up
     * the XML tree until 'global-data' or 'device-data' XML elements are encountered.
     * @param node the field node
     * @return true if the field lies under 'global-data', false otherwise
     */
    private boolean isGlobalDeviceData(Node node) {
        // The nearest device-data or global-data ancestor decides the result. If neither is found,
        // the field is treated as device data.
        Node parent = node.getParentNode();
        while (parent != null) {
            if (parent.getNodeName().equals("device-data")) {
                return false;
            } else if (parent.getNodeName().equals("global-data")) {
                return true;
            }
            parent = parent.getParentNode();
        }
        return false;
    }
}
