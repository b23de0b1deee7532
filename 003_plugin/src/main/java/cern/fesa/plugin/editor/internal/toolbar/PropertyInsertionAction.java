package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.control.creation.FesaProjectUtils;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClass.ImplementationType;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.editor.internal.nodeaction.ReferenceInsertionAction;
import cern.fesa.plugin.wizard.PropertyInsertionWizard;
import cern.fesa.plugin.wizard.WizardDialogWithCallbacks;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Property insertion action class.
 * 
 */
public class PropertyInsertionAction extends BaseToolBarAction {

	
	/** Logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(PropertyInsertionAction.class);

	/** Insert property string. */
	private static final String INSERT_PROPERTY = "Insert property";
	
	/** FESA Version compatible for cycle bound. */
	private static Version fesaVersionCompatibleforCycleBound;
	
	/**
	 * Constructor. Default image icon will be set.
	 */
	public PropertyInsertionAction() {
		super(INSERT_PROPERTY);
		setImageDescriptor(UIPreferences.INSERT_PROPERTY);
	}

	/**
	 * Constructor.
	 * 
	 * @param manager AbstractNodeActionManager
	 */
	public PropertyInsertionAction(AbstractNodeActionManager manager) {
		super(manager, INSERT_PROPERTY);
	}

	/**
	 * @return the undo description
	 */
	public String getUndoDescription() {
		return INSERT_PROPERTY;
	}

	/**
	 * Insert property action.
	 */
	@Override
	public void run() {
		super.run();
		// Nothing below runs unless the model may be edited; the begin and end calls always come
		// in pairs inside this branch.
		if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
			manager.beginNodeAction(this);

			DesignClass design = new DesignClass((IDOMDocument) viewer.getInput());
			// Starts empty so that a failed name lookup falls through to the "could not be
			// determined" branch instead of a null check.
			String projectName = "";
			try {
				projectName = design.getName();
			} catch (FesaException e) {
				LOGGER.error(e.getMessage());
			}
			if (!projectName.isEmpty()) {
				File fProject = PluginUtils.getWorkspaceProject(projectName);
				File classDesign = FesaProjectUtils.getClassDocument(projectName);

				// The design is validated from its file on disk, so edits not yet saved are not
				// part of this check.
				FesaDocument document = new FesaDocument(fProject.getAbsolutePath() + File.separator + classDesign.getPath());
				Validator validator = new Validator();
				List<FesaDocumentError> errors = validator.validate(document, false);

				// Only errors block the wizard; the wizard receives this action and calls back
				// into insertProperty and insertReferences.
				if (Validator.containsError(errors)) {
					LOGGER.error("Property insertion wizard can only be used on valid FESA class designs.");
				} else {
					PropertyInsertionWizard propertyInsertionWizard = new PropertyInsertionWizard(this, design);
					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					// The wizard is passed twice, as the wizard and as the callback target of the
					// dialog.
					WizardDialog wizard = new WizardDialogWithCallbacks(shell, propertyInsertionWizard, propertyInsertionWizard);
					wizard.open();
				}
			} else {
				LOGGER.error("Project name could not be determined.");
			}
			// Runs whether or not the wizard opened, closing the node action begun above.
			manager.endNodeAction(this);
		}
	}

	/**
	 * Insert property action.
	 * 
	 * @param design Fesa Design Document Node
	 * @param name Property name
	 * @param isGlobalDevice Global or device interface
	 * @param propertyType Type of property
	 * @param getActionName Name of get action
	 * @param setActionName Name of set action
	 * @param multiplexedOrCycleBoundFlag Whether the property is cycle bounded or multiplexed for compatible versions. <code> true </code> for cycle bounded or multiplexed, otherwise <code> false </code>
	 * @return inserted property Element
	 */
	public Element insertProperty(DesignClass design, String name, boolean isGlobalDevice, String propertyType, String getActionName, String setActionName,
	        boolean multiplexedOrCycleBoundFlag) {
		Element property = null;
		Element getServerAction = null;
		Element setServerAction = null;
		try {
			Document document = design.getXmlDocument();

			// For example "current" becomes "Current"; the server action names are used exactly as
			// given.
			String propertyName = StringUtils.capitalizeFirstLetter(name);

			property = createProperty(document, isGlobalDevice, propertyType);
			property.setAttribute("name", propertyName);
			if (propertyType.equals("acquisition-property") || propertyType.equals("GSI-Acquisition-Property")) {
				// Fails if the static threshold was never set; the catch below then undoes the
				// insertion and null is returned.
				if (design.getFesaVersion().greaterOrEqual(fesaVersionCompatibleforCycleBound)) {
					// Acquisition properties on designs at or above the threshold get
					// "cycle-bound"; older designs and every other type get "multiplexed".
					property.setAttribute("cycle-bound", String.valueOf(multiplexedOrCycleBoundFlag));
				} else {
					property.setAttribute("multiplexed", String.valueOf(multiplexedOrCycleBoundFlag));
				}
			} else {
				property.setAttribute("multiplexed", String.valueOf(multiplexedOrCycleBoundFlag));
			}

			// These types are returned without any server action being created.
			if (propertyType.equals("GSI-Status-Property") || propertyType.equals("alarm-details-property") || propertyType.equals("alarm-event-property")) {
				// no actions needed
				return property;
			}

			// Every type except command-property gets a getter; every type except the acquisition
			// ones gets a setter, so a setting property gets both.
			if (!propertyType.equals("command-property")) {
				// getter
				getServerAction = createServerActions(document, "get-server-action");
				getServerAction.setAttribute("name", getActionName);
				getServerAction.setAttribute("implementation", ImplementationType.DEFAULT.toString());
				// The reference exists only if the property template created it; when absent the
				// new action stays unreferenced.
				Element serverActionRef = design.getSingleElement(property, "get-action/server-action-ref");

				// points the server action ref at the new action
				if (serverActionRef != null) {
					serverActionRef.setAttribute("server-action-name-ref", getActionName);
				}
			}

			if (!(propertyType.equals("acquisition-property") || propertyType.equals("GSI-Acquisition-Property"))) {
				// setter
				setServerAction = createServerActions(document, "set-server-action");
				setServerAction.setAttribute("name", setActionName);
				setServerAction.setAttribute("implementation", ImplementationType.DEFAULT.toString());
				Element serverActionRef = design.getSingleElement(property, "set-action/server-action-ref");

				// points the server action ref at the new action
				if (serverActionRef != null) {
					serverActionRef.setAttribute("server-action-name-ref", setActionName);
				}
			}

		} catch (Exception e) {
			LOGGER.error("Could not insert property: {}", e.getMessage());
			// Undoes whatever parts were already created before the failure; elements still null
			// are passed through as they are.
			removeElement(property);
			removeElement(getServerAction);
			removeElement(setServerAction);
			// Null tells the caller that nothing was inserted.
			property = null;
		}
		return property;
	}

	/**
	 * Inserts references action.
	 * 
	 * @param property Property node
	 * @param fieldsToReference List containing all fileds of the field selection
	 *            dialog on the property insertion wizard.
	 */
	public void insertReferences(Element property, List<Element> fieldsToReference) {
		// A null property, as returned by a failed insertProperty, is skipped silently.
		if (property != null) {
			ReferenceInsertionAction referencesAction = new ReferenceInsertionAction(manager, property);
			referencesAction.insertReferences(fieldsToReference);
		}
	}

	/**
	 * Creates a property in model.
	 * 
	 * @param document RootDocument
	 * @param isGlobalDevice Whether this device is global or not.
	 * @param propertyType Type of property to be created.
	 * @return new Property Element
	 * @throws TransformerException if property could not be created
	 */
	public Element createProperty(Document document, boolean isGlobalDevice, String propertyType) throws TransformerException {
		// Resulting path: interface / global-interface or device-interface / acquisition or
		// setting / new property element.
		Element intrf = getOrCreateChildElement(document.getDocumentElement(), "interface");
		String device = isGlobalDevice ? "global-interface" : "device-interface";
		Element deviceInterface = getOrCreateChildElement(intrf, device);
		Element category = getOrCreateChildElement(deviceInterface, getCategory(propertyType));
		return createCompleteElement(category, propertyType);
	}

	/**
	 * Creates a server action.
	 * 
	 * @param document RootDocument
	 * @param actionType Name of new action to be created.
	 * @return new Action Element
	 * @throws TransformerException if action could not be created
	 */
	public Element createServerActions(Document document, String actionType) throws TransformerException {
		Element actions = getOrCreateChildElement(document.getDocumentElement(), "actions");
		return createCompleteElement(actions, actionType);
	}

	/**
	 * Any type not listed, including GSI-Setting-Property and command-property, falls under
	 * "setting".
	 */
	private String getCategory(String propertyType) {
		switch (propertyType) {
		case "GSI-Status-Property":
		case "acquisition-property":
		case "GSI-Acquisition-Property":
		case "alarm-event-property":
		case "alarm-details-property":
			return "acquisition";
		case "GSI-Setting-Property":
		default:
			return "setting";
		}
	}

	/**
	 * @return the fesaVersionCompatibleforCycleBound
	 */
	public Version getFesaVersionCompatibleforCycleBound() {
		return fesaVersionCompatibleforCycleBound;
	}

	/**
	 * @param fesaVersionCompatibleforCycleBound the fesaVersionCompatibleforCycleBound to set
	 * @throws FesaException if there is an exception parsing the version
	 */
	public static void setFesaVersionCompatibleforCycleBound(String fesaVersionCompatibleforCycleBound) throws FesaException {
		// Static, so the threshold is shared by all instances; a string that cannot be parsed
		// leaves the previous value in place.
		PropertyInsertionAction.fesaVersionCompatibleforCycleBound = new Version(fesaVersionCompatibleforCycleBound);
	}
	
}
