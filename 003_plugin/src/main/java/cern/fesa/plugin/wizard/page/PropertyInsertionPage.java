/*
 * Builds the first page of the property-insertion wizard: a group with the Global and
 * Multiplexed/Cycle-Bound checkboxes, the name field and the type combo, and a group with the
 * custom-names checkbox and two action-name fields. Each input sends its events to handleEvent.
 * That method lets the superclass handle the event first, keeps the action names derived from the
 * property name unless custom names are chosen, and adjusts which controls are enabled when the
 * type changes. Every event ends with checkPageComplete. The three text fields carry their naming
 * rules as widget data under NAME_* keys, and getTexts hands those fields to the superclass. The
 * getters read live widget state, so they are only usable after createControl has run.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.string.StringUtils;

import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * New property wizard first page.
 * 
 */
public class PropertyInsertionPage extends AbstractInsertionPage {

	/**
	 * Names already in the design, attached to the property-name field under NAME_EXISTING.
	 */
	private Set<String> propertyNames;

	/**
	 * One set shared by both action-name fields, so neither action can reuse a name already in the
	 * design.
	 */
	private Set<String> actionNames;

	private Text property;
	
	private Button globalDevice;
	
	private Button multiplexedOrCycleBound;

	private Combo type;

	private Button customActionNames;
	
	private Text getAction;

	private Text setAction;
	
	/**
	 * Used only in handleEvent, to decide the checkbox label when the type changes.
	 */
	private Version fesaVersion;

	
	/**
	 * Constructor.
	 * 
	 * @param design the design where this property will be inserted
	 */
	public PropertyInsertionPage(DesignClass design) {
		super(Messages.get(Message.INSERT_PROPERTY_TITLE));
		this.setTitle(Messages.get(Message.INSERT_PROPERTY_TITLE));
		this.setDescription(Messages.get(Message.INSERT_PROPERTY_DESCRIPTION));
		// If the design cannot be read, both name sets fall back to empty so the page still opens.
		// fesaVersion then stays null, and the option is labelled "Multiplexed" for every type.
		try {
			propertyNames = design.getPropertyNames();
			actionNames = design.getActionNames();
			fesaVersion = design.getFesaVersion();
		} catch (FesaException e) {
			propertyNames = Collections.emptySet();
			actionNames = Collections.emptySet();
		}
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		this.setControl(container);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		//select a global device
		Group propertyGroup = new Group(container, SWT.NONE);
		layout = new GridLayout(2, false);
		propertyGroup.setLayout(layout);
		GridData dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		propertyGroup.setLayoutData(dataLayout);
		propertyGroup.setText("Property");

		globalDevice = new Button(propertyGroup, SWT.CHECK);
		globalDevice.setText("Global");
		dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		dataLayout.horizontalSpan = 2;
		globalDevice.setLayoutData(dataLayout);
		
		//Set the property to be multiplexed or cycle bound
		multiplexedOrCycleBound = new Button(propertyGroup, SWT.CHECK);
		// The label starts as Cycle-Bound, matching the default acquisition type, and is
		// re-evaluated only when the type combo changes.
		multiplexedOrCycleBound.setText("Cycle-Bound");
		dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		dataLayout.horizontalSpan = 2;
		multiplexedOrCycleBound.addListener(SWT.Modify, this);
		multiplexedOrCycleBound.setLayoutData(dataLayout); 

		// Property name input
		final Label propertyLabel = new Label(propertyGroup, SWT.NONE);
		propertyLabel.setText(Messages.get(Message.PROPERTY_NAME));
		property = new Text(propertyGroup, SWT.BORDER);
		property.setData("NAME_LABEL", propertyLabel.getText());
		property.setData("NAME_MAX_LENGTH", 30);
		// The name must start with a letter, followed by letters, digits or underscores: "Power_1"
		// is accepted and "1Power" is not.
		property.setData("NAME_REGEX", "[A-Za-z][A-Za-z0-9_]*");
		property.setData("NAME_EXISTING", propertyNames);
		property.setData("NAME_ERROR", Messages.getError(ErrorMessage.NAME_EMPTY, propertyLabel.getText()));
		dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		property.setLayoutData(dataLayout);
		property.addListener(SWT.Modify, this);

		// Property type input
		final Label typeLabel = new Label(propertyGroup, SWT.NONE);
		typeLabel.setText(Messages.get(Message.PROPERTY_TYPE));
		type = new Combo(propertyGroup, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
		type.setItems(new String[] {"acquisition-property",
									"command-property",
									"setting-property",
									"GSI-Status-Property",
									"alarm-details-property",
									"alarm-event-property"});
		// Index 0 makes acquisition-property the default type. setDefaultActionNames relies on
		// this item order, where indices 4 and 5 are the two alarm types.
		type.select(0);
		type.addListener(SWT.Modify, this);


		// Actions names input
		Group actionGroup = new Group(container, SWT.NONE);
		layout = new GridLayout(2, false);
		actionGroup.setLayout(layout);
		dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		actionGroup.setLayoutData(dataLayout);
		actionGroup.setText("Actions");

		customActionNames = new Button(actionGroup, SWT.CHECK);
		customActionNames.setText(Messages.get(Message.CUSTOM_ACTION_NAME));
		customActionNames.addListener(SWT.Selection, this);
		dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		dataLayout.horizontalSpan = 2;
		customActionNames.setLayoutData(dataLayout);

		final Label getActionLabel = new Label(actionGroup, SWT.NONE);
		getActionLabel.setText(Messages.get(Message.GET_ACTION_NAME));
		getAction = new Text(actionGroup, SWT.BORDER);
		getAction.setData("NAME_LABEL", getActionLabel.getText());
		getAction.setData("NAME_MAX_LENGTH", 64);
		// The action name must start with an uppercase letter; after that, each step is a letter,
		// digit, underscore or a pair of colons. "Ns::GetPower" matches, but "Ns:GetPower" does
		// not.
		getAction.setData("NAME_REGEX", "[A-Z]([A-Za-z0-9_]|:{2})*");
		getAction.setData("NAME_EXISTING", actionNames);
		getAction.setData("NAME_ERROR", Messages.getError(ErrorMessage.NAME_EMPTY, getActionLabel.getText()));
		dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		getAction.setLayoutData(dataLayout);
		getAction.addListener(SWT.Modify, this);


		final Label setActionLabel = new Label(actionGroup, SWT.NONE);
		setActionLabel.setText(Messages.get(Message.SET_ACTION_NAME));
		setAction = new Text(actionGroup, SWT.BORDER);
		setAction.setData("NAME_LABEL", setActionLabel.getText());
		setAction.setData("NAME_MAX_LENGTH", 64);
		setAction.setData("NAME_REGEX", "[A-Z]([A-Za-z0-9_]|:{2})*");
		setAction.setData("NAME_EXISTING", actionNames);
		setAction.setData("NAME_ERROR", Messages.getError(ErrorMessage.NAME_EMPTY, setActionLabel.getText()));
		dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		setAction.setLayoutData(dataLayout);
		setAction.addListener(SWT.Modify, this);

		// The custom-names box starts unchecked, so both action fields start disabled and are
		// filled only from the property name.
		enableActionNames(false);
		// Evaluates completeness once before any user input, so the initial state of the Finish
		// and Next buttons reflects the empty name.
		checkPageComplete();
	}

	@Override
	protected Text[] getTexts() {
		return new Text[] { property, getAction, setAction };
	}

	@Override
	public IWizardPage getNextPage() {
		// For the two alarm types, no page follows this one, so the wizard goes straight from here
		// to completion.
		if(
			type.getText().equals("alarm-details-property") || 
			type.getText().equals("alarm-event-property")) {
			return null;
		}
		
		return super.getNextPage();
	}
	
	/**
	 * @return the name of the property.
	 */
	public String getPropertyName() {
		return property.getText();
	}
	
	/**
	 * @return if property will be global
	 */
	public boolean isGlobalDevice(){
		return globalDevice.getSelection();
	}
	
	/**
	 * @return if property will be multiplexed or cycle bound
	 */
	public boolean isMultiplexedOrCycleBound() {
		return multiplexedOrCycleBound.getSelection();
	}

	/**
	 * @return the property type of the property.
	 */
	public String getPropertyType() {
		return type.getText();
	}

	/**
	 * @return the get action name of the property.
	 */
	public String getGetActionName() {
		return getAction.getText();
	}

	/**
	 * @return the set action name of the property.
	 */
	public String getSetActionName() {
		return setAction.getText();
	}

	@Override
	public void handleEvent(Event event) {
		super.handleEvent(event);
		// While names are not custom, every keystroke in the name field regenerates both action
		// names.
		if (event.widget == property && !customActionNames.getSelection()) {
			setDefaultActionNames();
		} else if (event.widget == type) {
				// The current custom-names state is passed so that the action fields get their
				// per-type enablement back after leaving a fixed-name type.
				setPropertyType(customActionNames.getSelection());  
				if (getPropertyType().equals("acquisition-property") && fesaVersion != null &&
						!fesaVersion.lowerThan(ServiceLocator.getService(PropertyInsertionAction.class).getFesaVersionCompatibleforCycleBound())) {
					multiplexedOrCycleBound.setText("Cycle-Bound");
				} else {
					multiplexedOrCycleBound.setText("Multiplexed");
				}
		} else if (event.widget == customActionNames) {
			final boolean isCustom = customActionNames.getSelection();
			enableActionNames(isCustom);
			if (isCustom) {
				// Switching to custom clears both fields so the user types them; switching back
				// regenerates them from the current name.
				getAction.setText("");
				setAction.setText("");
			} else {
				setDefaultActionNames();
			}
		}
		// Runs after every event, including ones this method ignores, so completeness always
		// follows the latest widget state.
		checkPageComplete();
	}

	
	private void setPropertyType(final boolean isCustom)
	{
		// These three types impose a fixed property name and lock the page. The checkbox
		// selections are cleared too, so stale values from an earlier type are not returned by the
		// getters.
		if(type.getText().equals("GSI-Status-Property") ||
				type.getText().equals("alarm-details-property") || 
				type.getText().equals("alarm-event-property")) {
			disableButtons();
			// setText fires a Modify event on the name field, which re-enters handleEvent. Custom
			// names were just unchecked, so the action names are regenerated: "AlarmDetails" gives
			// AlarmDetailsGetAction and AlarmDetailsSetAction, while "Status" clears both.
			setPropertyName(type.getText());
		} else {
			// This enables both action fields first, and enableActionNames then narrows them to
			// the ones the type uses.
			enableDisableButtons(true);
			enableActionNames(isCustom);
		}
	}
	
	private void setPropertyName(final String propertyTag){
		switch (propertyTag) {
		case "GSI-Status-Property": 
			property.setText("Status");
			break;
		case "alarm-details-property":
			property.setText("AlarmDetails");
			break;
		case "alarm-event-property": 
			property.setText("Alarm");
			break;
		}
	}
	
	private void disableButtons() {
		enableDisableButtons(false);
		globalDevice.setSelection(false);
		// The multiplexed/cycle-bound box is unchecked here but stays enabled, because
		// enableDisableButtons does not touch it.
		multiplexedOrCycleBound.setSelection(false);
		customActionNames.setSelection(false);
	}
	
	private void enableDisableButtons(final boolean set) {
		globalDevice.setEnabled(set);
		customActionNames.setEnabled(set);
		getAction.setEnabled(set);
		setAction.setEnabled(set);
		property.setEnabled(set);
	}
	
	private void enableActionNames(final boolean status) {
		if (status) {
			// Only the relevant action is editable: acquisition uses only a get action, command
			// uses only a set action, and the other types use both.
			switch (type.getText()) {
			case "acquisition-property":
				getAction.setEnabled(true);
				setAction.setEnabled(false);
				break;
			case "command-property":
				getAction.setEnabled(false);
				setAction.setEnabled(true);
				break;
			default:
				getAction.setEnabled(true);
				setAction.setEnabled(true);
				break;
			}
		} else {
			getAction.setEnabled(false);
			setAction.setEnabled(false);
		}
	}

	private void setDefaultActionNames() {
		String propertyName = property.getText();
		propertyName = StringUtils.capitalizeFirstLetter(propertyName);
		// The Status name yields no default actions, and an empty name leaves both fields blank.
		if ( propertyName.isEmpty() ||  propertyName.equals("Status") 
				|| propertyName.equals("alarm-details-property") 
				|| propertyName.equals("alarm-event-property")  ) {
			getAction.setText("");
			setAction.setText("");
		} else if (type.getSelectionIndex() == 4 || type.getSelectionIndex() == 5) {
				getAction.setText(propertyName + "GetAction");
				setAction.setText(propertyName + "SetAction");
		} else {
			getAction.setText("Get" + propertyName);
			setAction.setText("Set" + propertyName);
		}
	}

}
