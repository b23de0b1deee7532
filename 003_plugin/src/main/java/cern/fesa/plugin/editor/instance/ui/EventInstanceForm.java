/*
 * Builds a scrollable editor form for one event instance: a heading with the event name and type,
 * a read-only unused-configuration name, and one collapsible section per event configuration, each
 * drawn by an EventConfigurationTables. During construction the form reads XML schemas to collect
 * the timing events, on-demand sources and custom sources that the element dialogs offer. It
 * disables the add controls when the list its event type needs could not be loaded. Adding an
 * element follows one chain: a tool item or menu entry opens a dialog, a create method builds a
 * mutable element, and an add method refuses a duplicate or attaches the element to its
 * configuration. The section's tables are then refreshed, and model changes mark the editor dirty
 * through setDirtyFlag.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.CustomEventConfig;
import cern.fesa.model.instance.CustomEventElement;
import cern.fesa.model.instance.EventConfig;
import cern.fesa.model.instance.EventConfigElement;
import cern.fesa.model.instance.EventInstance;
import cern.fesa.model.instance.ForwardingEvent;
import cern.fesa.model.instance.InstantiationUnit;
import cern.fesa.model.instance.OnDemandEventConfig;
import cern.fesa.model.instance.OnSubscriptionEventConfig;
import cern.fesa.model.instance.OnSubscriptionEventElement;
import cern.fesa.model.instance.TimerEventConfig;
import cern.fesa.model.instance.TimingEventConfig;
import cern.fesa.model.instance.TimingEventElement;
import cern.fesa.model.instance.mutable.MutableCustomEventConfig;
import cern.fesa.model.instance.mutable.MutableCustomEventElement;
import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.model.instance.mutable.MutableForwardingEvent;
import cern.fesa.model.instance.mutable.MutableOnDemandEventConfig;
import cern.fesa.model.instance.mutable.MutableOnDemandEventElement;
import cern.fesa.model.instance.mutable.MutableOnSubscriptionEventConfig;
import cern.fesa.model.instance.mutable.MutableOnSubscriptionEventElement;
import cern.fesa.model.instance.mutable.MutableTimerEventConfig;
import cern.fesa.model.instance.mutable.MutableTimerEventElement;
import cern.fesa.model.instance.mutable.MutableTimingEventConfig;
import cern.fesa.model.instance.mutable.MutableTimingEventElement;
import cern.fesa.model.instance.mutable.impl.MutableCustomEventConfigImpl;
import cern.fesa.model.instance.mutable.impl.MutableCustomEventElementImpl;
import cern.fesa.model.instance.mutable.impl.MutableForwardingEventImpl;
import cern.fesa.model.instance.mutable.impl.MutableOnDemandEventConfigImpl;
import cern.fesa.model.instance.mutable.impl.MutableOnDemandEventElementImpl;
import cern.fesa.model.instance.mutable.impl.MutableOnSubscriptionEventConfigImpl;
import cern.fesa.model.instance.mutable.impl.MutableOnSubscriptionEventElementImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimerEventConfigImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimerEventElementImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingEventConfigImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingEventElementImpl;
import cern.fesa.model.instance.serialize.util.XmlSerializerUtils;
import cern.fesa.model.instance.util.EventInstanceType;
import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.editor.instance.ui.dialog.CustomEventConfDialog;
import cern.fesa.plugin.editor.instance.ui.dialog.EventConfigTypeDialog;
import cern.fesa.plugin.editor.instance.ui.dialog.ForwardingEventDialog;
import cern.fesa.plugin.editor.instance.ui.dialog.OnDemandEventConfDialog;
import cern.fesa.plugin.editor.instance.ui.dialog.OnSubscriptionEventConfDialog;
import cern.fesa.plugin.editor.instance.ui.dialog.TimerEventConfDialog;
import cern.fesa.plugin.editor.instance.ui.dialog.TimingEventConfDialog;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Each instance holds the state its listeners share: the parsed option lists, the add controls
 * whose enabled state follows addEnabled, and the map from each configuration to its tables;
 * sections are built in the constructor and whenever a configuration is added.
 */
public class EventInstanceForm extends ScrolledForm {
    /**
     * Used with String.matches, so the whole name must fit: either one non-whitespace character or
     * text that begins and ends with one. "a" and "beam 1" pass, while "", " a" and "a " fail;
     * since the dot stops at line breaks, a name with an inner newline also fails.
     */
    public static final String EVENT_CONFIGURATION_NAME_PATTERN = "\\S|(\\S.*\\S)";

    private static final Logger LOGGER = LoggerFactory.getLogger(EventInstanceForm.class);
    
    /**
     * Timing event names taken from the instance schema; stays null when the schema location or
     * the name list type is missing, which for a TIMING event disables adding.
     */
    private String[] timingEvents;
    /**
     * On-demand source names from the design schema; left null when that schema is absent or
     * cannot be parsed, and empty when it has no on-demand-event-sources element.
     */
    private String[] onDemandEventSources;
    /**
     * Maps each custom source name to the custom events declared for it; a source with no matching
     * type maps to an empty array.
     */
    private Map<String, String[]> customEventSources;

    private MutableEventInstance event;

    private FormToolkit toolkit;

    private InstanceGraphicalEditor editor;

    /**
     * Decided once in the constructor and pushed to the add tool item, the collected menu items
     * and the registered edit buttons.
     */
    private boolean addEnabled = true;
    /**
     * Add menu items collected by addSectionToolbar, one per section, so the constructor can
     * enable or disable them together.
     */
    private Set<MenuItem> addMenuItems = new HashSet<>();
    private Set<Button> editButtons = new HashSet<>();
    private ToolItem addToolItem;
    /**
     * Links each configuration to the tables drawn for it; filled by
     * createEventConfigurationSection and read when an element is added to an existing section.
     */
    private Map<MutableEventConfig<?>, EventConfigurationTables> tables;

    /**
     * Builds the widgets first so that addToolItem and the section menu items exist, then loads
     * the option lists for the event type and applies addEnabled to them. Example: a TIMING event
     * whose schema lacks TimingEventNamesListType leaves timingEvents null, so the add tool item,
     * the menu items and the registered edit buttons are all disabled.
     */
    public EventInstanceForm(MutableEventInstance event, Composite parent, FormToolkit toolkit, InstanceGraphicalEditor editor) {
        super(parent, SWT.V_SCROLL);
        InstanceGraphicalEditor.initializeForm(this, toolkit);
        this.editor = editor;
        this.event = event;
        this.toolkit = toolkit;
        this.tables = new HashMap<>();
        createForm();
        
        // With no event type none of the lists is loaded, so adding is disabled.
        if(event.getEventType() == null) {
            addEnabled = false;
        }
        else
        switch (event.getEventType()) {
            case TIMING:
                parseTimingEvents();
                if (timingEvents == null) {
                    addEnabled = false;
                }
                break;
            case ON_DEMAND:
                // parseOnDemandEventSources returns early on a null file, which leaves the list
                // null and disables adding.
                parseOnDemandEventSources(XmlSerializerUtils.getDesignInstantiationSchema(editor.getInstanceSchemaLocation(), event.getFesaClassInstance()));
                if (onDemandEventSources == null) {
                    addEnabled = false;
                }
                break;
            case CUSTOM:
                parseCustomEventSources(XmlSerializerUtils.getDesignInstantiationSchema(editor.getInstanceSchemaLocation(), event.getFesaClassInstance()));
                if (customEventSources == null) {
                    addEnabled = false;
                }
                break;
            // A GENERIC event can hold configurations of several kinds, so all three lists are
            // loaded; a failed load does not change addEnabled in this case.
            case GENERIC:
            	parseTimingEvents();
                parseOnDemandEventSources(XmlSerializerUtils.getDesignInstantiationSchema(editor.getInstanceSchemaLocation(), event.getFesaClassInstance()));
                parseCustomEventSources(XmlSerializerUtils.getDesignInstantiationSchema(editor.getInstanceSchemaLocation(), event.getFesaClassInstance()));
                break;
            default:
                break;
        }
        
        // Only controls registered by now are affected: the menu items from the sections built in
        // createForm and the buttons passed to addEditButton so far.
        for(MenuItem mi : addMenuItems) {
            mi.setEnabled(addEnabled);
        }
        for(Button b : editButtons) {
            b.setEnabled(addEnabled);
        }
        addToolItem.setEnabled(addEnabled);

    }
    
    /**
     * Registers a button whose enabled state follows addEnabled when the constructor applies it.
     */
    public void addEditButton(Button b) {
        editButtons.add(b);
    }

    public EventInstance getEventInstance() {
        return event;
    }
    
    /**
     * Returns the timing event names, or null when they were not loaded.
     */
    public String[] getHwEvents() {
        return timingEvents;
    }

    public String[] getOnDemandEventSources() {
        return onDemandEventSources;
    }
    
    public Map<String, String[]> getCustomEventSources() {
        return customEventSources;
    }

    /**
     * The name is dereferenced, so a null name throws NullPointerException; callers pass dialog
     * values that they have already checked for null or that come from a confirmed dialog.
     */
    public static boolean validateEventConfigurationName(String name) {
        return name.matches(EVENT_CONFIGURATION_NAME_PATTERN);
    }

    /**
     * Reads the design schema in two passes: first the names of the elements nested under the
     * element named custom-event-sources, then, for each name, the enumeration values of the
     * complexType whose name ends with that name plus CustomEventSourceType. Example: a source Foo
     * collects the values of a type named XFooCustomEventSourceType. The field is assigned only
     * after both passes finish; on a caught parse or I/O failure it keeps its previous value and a
     * warning names the deploy unit.
     */
    private void parseCustomEventSources(File designSchema) {
    	// A missing schema leaves customEventSources unset, which disables adding for CUSTOM
    	// events.
    	if(designSchema == null)
    		return;
        // Keys are filled first with null values, and the values are replaced in the second pass.
        Map<String, String[]> custom = new HashMap<>();

        InstantiationUnit instance = event.getFesaClassInstance().getInstantiationUnit();
        try {
            Document doc = XmlUtils.buildDocument(designSchema);

            // First we need to find the custom-event-source
            NodeList nodes = doc.getElementsByTagName("xsd:element");
            Element eCustom = null;
            int i = 0;
            // Stops at the first element named custom-event-sources; any later element with that
            // name is ignored.
            do {
                Element e = (Element) nodes.item(i);
                if(e.getAttribute("name").equals("custom-event-sources")) {
                    eCustom = e;
                }
                i++;
            }
            while(i < nodes.getLength() && eCustom == null);
            
            if(eCustom != null) {
                // Retrieving custom event source names
                nodes = eCustom.getElementsByTagName("xsd:element");
                for(i = 0; i < nodes.getLength(); i++) {
                    Element e = (Element) nodes.item(i);
                    custom.put(e.getAttribute("name"), null);
                }
            }
            else {
                // Throwing a caught exception type sends a missing element down the same warning
                // path as a parse failure and leaves the field unset.
                throw new ParserConfigurationException();
            }

            // Replacing the value of an existing key is not a structural change, so the map can be
            // updated while its key set is iterated.
            for(String customEventSource : custom.keySet()) {
                List<String> customEvents = new ArrayList<>();
                Element eEvents = null;
                nodes = doc.getElementsByTagName("xsd:complexType");
                i = 0;
                do {
                    Element e = (Element) nodes.item(i);
                    // endsWith allows any prefix before the source name, and the first matching
                    // type in document order wins.
                    if(e.getAttribute("name").endsWith(customEventSource + "CustomEventSourceType")) {
                        eEvents = e;
                    }
                }
                while(++i < nodes.getLength() && eEvents == null);

                if(eEvents != null) {
                    nodes = eEvents.getElementsByTagName("xsd:enumeration");
                    for(i = 0; i < nodes.getLength(); i++) {
                        Element e = (Element) nodes.item(i);
                        customEvents.add(e.getAttribute("value"));
                    }   
                }
                // A source with no matching type still gets an entry, holding an empty array.
                custom.put(customEventSource, customEvents.toArray(new String[customEvents.size()]));
            }

            customEventSources = custom;
        }
        catch (ParserConfigurationException | SAXException | IOException e) {
            LOGGER.warn(String.format("Unable to parse custom event sources from xsd class schema (design class of %s), try to re-synchronize the code.", instance.getInformation().getDeployUnitName()));
        }
    }

    /**
     * Collects the name of every element nested under the first element named
     * on-demand-event-sources in the design schema. Unlike the custom parse, a missing element is
     * not an error: the field becomes an empty array, so adding stays enabled. A null schema, or a
     * caught parse or I/O failure, leaves the field unset.
     */
    private void parseOnDemandEventSources (File designSchema) {
    	if(designSchema == null)
    		return;
        List<String> onDemand = new ArrayList<>();

        InstantiationUnit instance = event.getFesaClassInstance().getInstantiationUnit();
        try {
            Document doc = XmlUtils.buildDocument(designSchema);

            NodeList nodes = doc.getElementsByTagName("xsd:element");
            Element eOnDemand = null;
            int i = 0;
            do {
                Element e = (Element) nodes.item(i);
                if(e.getAttribute("name").equals("on-demand-event-sources")) {
                    eOnDemand = e;
                }
                i++;
            }
            while(i < nodes.getLength() && eOnDemand == null);

            if(eOnDemand != null) {
                nodes = eOnDemand.getElementsByTagName("xsd:element");
                for(i = 0; i < nodes.getLength(); i++) {
                    Element e = (Element) nodes.item(i);
                    onDemand.add(e.getAttribute("name"));
                }
            }

            onDemandEventSources = onDemand.toArray(new String[onDemand.size()]);
        }
        catch (ParserConfigurationException | SAXException | IOException e) {
            LOGGER.warn(String.format("Unable to parse on-demand event sources from xsd class schema (design class of %s), try to re-synchronize the code.", instance.getInformation().getDeployUnitName()));
        }
    }

    /**
     * Reads the instance schema at the editor's location and collects the enumeration values of
     * the simpleType named TimingEventNamesListType. Parse failures are logged and fall through
     * with elem still null, so the field is set only when that type is found.
     */
    private void parseTimingEvents() {
        InstantiationUnit instance = event.getFesaClassInstance().getInstantiationUnit();
        /*
         * Retrieves timing events from a fec schema.
         */

        Element elem = null;

        // Without a schema location there is nothing to read, and timingEvents stays null.
        if(editor.getInstanceSchemaLocation() == null) {
        	return;
        }
        
        try {
            File fecSchema = new File(editor.getInstanceSchemaLocation());
            Document dSchema = XmlUtils.buildDocument(fecSchema);

            NodeList nodes = dSchema.getElementsByTagName("xsd:simpleType");
            int i = 0;
            do {
                Element node = (Element) nodes.item(i);
                if(node.getAttribute("name").equals("TimingEventNamesListType")) {
                    elem = node;
                }
                i++;
            }
            while(i < nodes.getLength() && elem == null);
        }
        catch (ParserConfigurationException | SAXException | IOException e) {
            LOGGER.warn(String.format("Unable to parse timing events from xsd instance schema (%s FEC on %s project), try to re-synchronize the code.", instance.getInformation().getFecName(), instance.getInformation().getDeployUnitName()));
        }

        // Enumeration values anywhere below the type are taken, in document order.
        if (elem != null) {
            /* Retrieving all hardware events */
            NodeList xs = elem.getElementsByTagName("xsd:enumeration");

            List<String> eventNames = new ArrayList<>();

            for (int i = 0; i < xs.getLength(); i++) {
                Element e = (Element) xs.item(i);
                eventNames.add(e.getAttribute("value"));
            }

            timingEvents = eventNames.toArray(new String[eventNames.size()]);
        }
    }

    /**
     * Builds the heading from the event name and its type in parentheses, such as "beam (Unknown
     * type event)" for an event named beam with no type. It then adds the configurations section
     * with its add tool item, the read-only unused-configuration name and one section per existing
     * configuration. The add tool item is stored in addToolItem, which the constructor uses right
     * after this call.
     */
    private void createForm() {
    	
    	setText(event.getName()+" (");

		final String addTitle;
        if(event.getEventType() != null) {
            addTitle = event.getEventType().toString()+" event)";
        }
        else {
            addTitle = "Unknown type event)";
        }
        setText(getText()+addTitle);
        toolkit.decorateFormHeading(getForm());

        Composite comp = getBody();


        comp.setLayout(new GridLayout());
        comp.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Event Configurations
        Section evtConfSection = toolkit.createSection(comp, ExpandableComposite.TITLE_BAR);
        evtConfSection.setText(Messages.get(Message.EVENT_CONFIGURATIONS));
        evtConfSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        // The toolbar sits in the section's title bar as its text client.
        ToolBar toolbar = new ToolBar(evtConfSection, SWT.NONE);
        evtConfSection.setTextClient(toolbar);
        Composite evtConfComp = toolkit.createComposite(evtConfSection);
        // Two columns; the unused-name row and each configuration section span both of them.
        evtConfComp.setLayout(new GridLayout(2, false));
        evtConfSection.setClient(evtConfComp);
        
        ToolItem cAddButton = new ToolItem(toolbar, SWT.NONE);
        cAddButton.setImage(InstanceGraphicalEditor.ADD_ICON);

        addToolItem = cAddButton;

        final ScrolledForm formInstance = this;
        cAddButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // No parent shell and no validator, so any text is accepted by the dialog and
                // checked below.
                InputDialog dialog = new InputDialog(null, InstanceUtils.FESA_INSTANCE, Messages.get(Message.ADD_NEW_EVENT_CONFIGURATION_MSG), null, null);
                dialog.open();

                String name = dialog.getValue(); 
                // Cancel gives null and an empty entry is dropped without a message; other text is
                // checked first against the pattern, then against the names of the existing
                // configurations.
                if(name != null && !name.equals("")) {
                    if(validateEventConfigurationName(name)) {
                        if(event.getEventConfig(name) == null) {
                            // The configuration is kept only if its first element is also created.
                            createNewEventConfiguration(name, evtConfComp);
                        }
                        else {
                            MessageBox mDialog = new MessageBox(formInstance.getShell(), SWT.ICON_WARNING);
                            mDialog.setText(InstanceUtils.FESA_INSTANCE);
                            mDialog.setMessage(Messages.get(Message.EVENT_CONFIGURATION_NAME_ALREADY_EXISTS_MSG));
                            mDialog.open();
                        }
                    }
                    else {
                        MessageBox mDialog = new MessageBox(formInstance.getShell(), SWT.ICON_WARNING);
                        mDialog.setText(InstanceUtils.FESA_INSTANCE);
                        mDialog.setMessage(Messages.get(Message.EVENT_CONFIGURATION_NAME_VALIDATION_ERR, EVENT_CONFIGURATION_NAME_PATTERN));
                        mDialog.open();
                    }
                }
            }
        });

        Composite cUnused = toolkit.createComposite(evtConfComp);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        cUnused.setLayoutData(gd);
        // Two equal-width columns hold the label and the text field.
        cUnused.setLayout(new GridLayout(2, true));
        
        toolkit.createLabel(cUnused, Messages.get(Message.UNUSED_CONFIGURATION_NAME));
        // Shown for reference only: the field is read-only and disabled, so it cannot be edited
        // here.
        Text fUnused = toolkit.createText(cUnused, event.getUnusedEventConfigName(), SWT.BORDER | SWT.READ_ONLY);
        fUnused.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fUnused.setEnabled(false);

        
        // Create a section for each event configuration.
        for(MutableEventConfig<?> evtC : event.getEventConfigs()) {
            createEventConfigurationSection(evtC, evtConfComp);
        }
    }

    /**
     * Runs the supplier, which opens a dialog and adds the element to the model, then shows the
     * element in the configuration's tables. A null result, from a cancel or a duplicate, changes
     * nothing on screen. The configuration must already have a section, since its tables are
     * looked up in the map without a null check.
     */
    public void addNewElement(EventConfig<?> eventConfig, Supplier<EventConfigElement> newElement){
    	EventConfigElement e = newElement.get();
        if (e != null) {
            EventConfigurationTables tableProvider = tables.get(eventConfig);
			tableProvider.visitElement(e);
    		// Lays out the grandparent of the first table with all its descendants, then reflows
    		// the form so the grown section gets its space.
    		tableProvider.getTables()[0].getParent().getParent().layout(true, true);
    		reflow(true);
        }
    }

    /**
     * Asks for a forwarding event and attaches it unless an equal one is already listed, in which
     * case an information box is shown and null is returned; a cancel also gives null. On success
     * the editor is marked dirty.
     */
    public ForwardingEvent addNewForwardingEventElement(MutableEventConfig<?> eventConfig) {
        MutableForwardingEvent forwardingEvent = createNewForwardingEventElement(eventConfig);
            if (forwardingEvent != null) {
                if (!eventConfig.getForwardingEvents().contains(forwardingEvent)) {
                    eventConfig.addForwardingEvent(forwardingEvent);
                    editor.setDirtyFlag();
                    return forwardingEvent;
                } else {
                    MessageBox mDialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
                    mDialog.setText(InstanceUtils.FESA_INSTANCE);
                    mDialog.setMessage(Messages.get(Message.FORWARDING_EVENT_ALREADY_EXISTS_MSG));
                    mDialog.open();
                }
            }
        return null;
    }

    public MutableForwardingEvent createNewForwardingEventElement(MutableEventConfig<?> eventConfig) {
        return createNewForwardingEventElement(eventConfig, null, null);
    }

    /**
     * Reopens the dialog with the same defaults after each invalid entry, until the user cancels
     * or both the class name and the event configuration name match the name pattern. Only the
     * first failing field is reported before the dialog reopens. Example: class "X" with
     * configuration " y" fails on the second field, shows a warning and asks again.
     */
    public MutableForwardingEvent createNewForwardingEventElement(MutableEventConfig<?> eventConfig, String defaultClass, String defaultEventConfiguration) {
        int open;
        do {
            ForwardingEventDialog dialog = new ForwardingEventDialog(this, defaultClass, defaultEventConfiguration);
            open = dialog.open();
            if (open == Window.OK) {
                String className = dialog.getClassName();
                String eventConfName = dialog.getEventConfigName();

                boolean valid = true;
                for (String field: new String[] {className, eventConfName}) {
                    if (!validateEventConfigurationName(field)) {
                        MessageBox mDialog = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK);
                        mDialog.setText(InstanceUtils.FESA_INSTANCE);
                        mDialog.setMessage(Messages.get(Message.FORWARDING_EVENT_VALIDATION_ERR, EVENT_CONFIGURATION_NAME_PATTERN));
                        mDialog.open();
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    // The element refers to eventConfig but is not yet in it; the add method does
                    // that after the duplicate check.
                    return new MutableForwardingEventImpl(eventConfig, className, eventConfName);
                }
            }
        } while (open == Window.OK);
        
        return null;
    }

	/**
	 * Same flow as for forwarding events: create through a dialog, refuse a duplicate already in
	 * the configuration with an information box, otherwise add it and mark the editor dirty.
	 */
	public OnSubscriptionEventElement addNewOnSubscriptionEventElement(MutableOnSubscriptionEventConfig eventConfig) {
        MutableOnSubscriptionEventElement onSubscriptionElement = createNewOnSubscriptionEventElement(eventConfig);
        if (onSubscriptionElement != null) {
		    if (!eventConfig.getElements().contains(onSubscriptionElement)) {
		        eventConfig.addElement(onSubscriptionElement);
	                editor.setDirtyFlag();
	                return onSubscriptionElement;
		    } else {
                        MessageBox mDialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			mDialog.setText(InstanceUtils.FESA_INSTANCE);
			mDialog.setMessage(Messages.get(Message.ON_SUBSCRIPTION_EVENT_ALREADY_EXISTS_MSG));
			mDialog.open();
		    }
        }
        return null;
	}

    public MutableOnSubscriptionEventElement createNewOnSubscriptionEventElement(MutableOnSubscriptionEventConfig eventConfig) {
        return createNewOnSubscriptionEventElement(eventConfig, null, null, null);
    }
    
    /**
     * Loops like the forwarding dialog: device and property must match the name pattern, while the
     * context is passed on without a check here. A cancel returns null.
     */
    public MutableOnSubscriptionEventElement createNewOnSubscriptionEventElement(MutableOnSubscriptionEventConfig eventConfig, String defaultDevice, String defaultContext, String defaultProperty) {
        int open;
        do {
            OnSubscriptionEventConfDialog dialog = new OnSubscriptionEventConfDialog(this,
                    defaultDevice, defaultContext, defaultProperty);
            open = dialog.open();
            if (open == Window.OK) {
                String device = dialog.getDevice();
                String context = dialog.getContext();
                String property = dialog.getProperty();

                boolean valid = true;
                for (String field: new String[] {device, property}) {
                    if (!validateEventConfigurationName(field)) {
                        MessageBox mDialog = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK);
                        mDialog.setText(InstanceUtils.FESA_INSTANCE);
                        mDialog.setMessage(Messages.get(Message.ON_SUBSCRIPTION_EVENT_VALIDATION_ERR, EVENT_CONFIGURATION_NAME_PATTERN));
                        mDialog.open();
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    return new MutableOnSubscriptionEventElementImpl(eventConfig, context, device, property);
                }
            }
        } while (open == Window.OK);
                
        return null;
    }

	/**
	 * Adds a custom element through the same sequence of create, duplicate check, add and mark
	 * dirty as the other kinds.
	 */
	public CustomEventElement addNewCustomEventElement(MutableCustomEventConfig eventConfig) {
        MutableCustomEventElement customElement = createNewCustomEventElement(eventConfig);
        if (customElement != null) {
		    if (!eventConfig.getElements().contains(customElement)) {
		        eventConfig.addElement(customElement);
                editor.setDirtyFlag();
                return customElement;
		    } else {
                MessageBox mDialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
    			mDialog.setText(InstanceUtils.FESA_INSTANCE);
    			mDialog.setMessage(Messages.get(Message.CUSTOM_EVENT_ALREADY_EXISTS_MSG));
    			mDialog.open();
		    }
        }
        return null;
	}

    public MutableCustomEventElement createNewCustomEventElement(MutableCustomEventConfig eventConfig) {
        return createNewCustomEventElement(eventConfig, null, null);
    }

    /**
     * Opens the dialog once with the given defaults; there is no pattern check here, so the values
     * from the dialog are used as they are. Cancel returns null.
     */
    public MutableCustomEventElement createNewCustomEventElement(MutableCustomEventConfig eventConfig, String defaultCustomEventSource, String defaultCustomEvent) {
        CustomEventConfDialog dialog = new CustomEventConfDialog(this,
                defaultCustomEventSource, defaultCustomEvent);
        int open = dialog.open();
        
        if (open == Window.OK) {
            String customEventSource = dialog.getCustomEventSource();
            String customEvent = dialog.getCustomEvent();

            return new MutableCustomEventElementImpl(eventConfig, customEventSource, customEvent);
        }
        return null;
    }

    /**
     * Timing counterpart of the add methods: a duplicate gets an information box and null,
     * otherwise the element is added and the editor marked dirty.
     */
    public TimingEventElement addNewTimingEventElement(MutableTimingEventConfig eventConfig) {
        MutableTimingEventElement timingElement = createNewTimingEventElement(eventConfig);
        if (timingElement != null) {
		    if (!eventConfig.getElements().contains(timingElement)) {
		        eventConfig.addElement(timingElement);
                editor.setDirtyFlag();
                return timingElement;
		    } else {
                MessageBox mDialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
	            mDialog.setText(InstanceUtils.FESA_INSTANCE);
	            mDialog.setMessage(Messages.get(Message.TIMING_EVENT_ALREADY_EXISTS_MSG));
	            mDialog.open();
		    }
        }
        return null;
	}

    public MutableTimingEventElement createNewTimingEventElement(MutableTimingEventConfig eventConfig) {
        return createNewTimingEventElement(eventConfig, null);
    }

    /**
     * Single dialog pass; the chosen timing event is taken from the dialog with no further check.
     */
    public MutableTimingEventElement createNewTimingEventElement(MutableTimingEventConfig eventConfig, String defaultTimingEvent) {
        TimingEventConfDialog dialog = new TimingEventConfDialog(this, defaultTimingEvent);
        int open = dialog.open();
        
        if (open == Window.OK) {
            return new MutableTimingEventElementImpl(eventConfig, dialog.getTimingEvent());
        }
        
        return null;
    }

    /**
     * Same sequence with the test inverted: a timer already in the configuration is reported,
     * otherwise the element is added and the editor marked dirty.
     */
    public MutableTimerEventElement addNewTimerEventElement(MutableTimerEventConfig eventConfig) {
        MutableTimerEventElement timer = createNewTimerEventElement(eventConfig);
        if (timer != null) {
            if (eventConfig.getElements().contains(timer)) {
                MessageBox mDialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
                mDialog.setText(InstanceUtils.FESA_INSTANCE);
                mDialog.setMessage(Messages.get(Message.TIMER_ALREADY_EXISTS_MSG));
                mDialog.open();
            } else {
                eventConfig.addElement(timer);
                editor.setDirtyFlag();
                return timer;
            }
        }
		return null;
	}

    public MutableTimerEventElement createNewTimerEventElement(MutableTimerEventConfig eventConfig) {
        return createNewTimerEventElement(eventConfig, null);
    }

    /**
     * Repeats the dialog until the period parses as a non-negative int or the user cancels.
     * Example: "100" gives period 100 and "0" is accepted, while "-5" or "abc" reopens the dialog
     * with the original default and no message.
     */
    public MutableTimerEventElement createNewTimerEventElement(MutableTimerEventConfig eventConfig, String defaultTimer) {
        int open;
        do {
            TimerEventConfDialog dialog = new TimerEventConfDialog(this, defaultTimer);
            open = dialog.open();

            if (open == Window.OK) {
                try {
                    int period = Integer.parseInt(dialog.getPeriod());
                    if(period < 0) {
                        // continue in a do-while jumps to the condition, which is still true after
                        // OK, so the dialog opens again.
                        continue;
                    }

                    return new MutableTimerEventElementImpl(eventConfig, period);
                } catch (NumberFormatException e) {
                    continue;
                }
            }
        } while (open == Window.OK);
        
        return null;
    }

    /**
     * On-demand counterpart: refuses a duplicate source with an information box, otherwise adds it
     * and marks the editor dirty.
     */
    public MutableOnDemandEventElement addNewOnDemandEventElement(MutableOnDemandEventConfig eventConfig) {
        MutableOnDemandEventElement eventSource = createNewOnDemandEventElement(eventConfig);
        if (eventSource != null) {
		    if (!eventConfig.getElements().contains(eventSource)) {
		        eventConfig.addElement(eventSource);
                editor.setDirtyFlag();
                return eventSource;
		    } else {
                MessageBox mDialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
	            mDialog.setText(InstanceUtils.FESA_INSTANCE);
	            mDialog.setMessage(Messages.get(Message.ON_DEMAND_EVENT_ALREADY_EXISTS_MSG));
	            mDialog.open();
		    }
        }
        return null;
	}

    public MutableOnDemandEventElement createNewOnDemandEventElement(MutableOnDemandEventConfig eventConfig) {
        return createNewOnDemandEventElement(eventConfig, null);
    }

    /**
     * Single dialog pass returning an element for the chosen on-demand source, or null on cancel.
     */
    public MutableOnDemandEventElement createNewOnDemandEventElement(MutableOnDemandEventConfig eventConfig, String defaultEventRef) {
        OnDemandEventConfDialog dialog = new OnDemandEventConfDialog(this, defaultEventRef);
        int open = dialog.open();
        
        if (open == Window.OK) {
            return new MutableOnDemandEventElementImpl(eventConfig, dialog.getOnDemandEventSource());
        }
        
        return null;
    }
	
	/**
	 * Builds an empty configuration of the given kind and at once asks for its first element,
	 * which the add method attaches to the new configuration. The configuration joins the event,
	 * gets a section and marks the editor dirty only when that element exists; after a cancel or a
	 * duplicate nothing keeps the new configuration. A kind with no case here, such as GENERIC,
	 * creates nothing.
	 */
	private void createNewEventConfiguration(String name, Composite parent, EventInstanceType type) {
        MutableEventConfig<?> config = null;
        EventConfigElement configElement = null;
        switch (type) {
            case TIMING:
                MutableTimingEventConfig timingConfig = new MutableTimingEventConfigImpl(name, event);
                config = timingConfig;
                configElement = addNewTimingEventElement(timingConfig);
                break;
            case TIMER:
                MutableTimerEventConfig timerConfig = new MutableTimerEventConfigImpl(name, event);
                config = timerConfig;
                configElement = addNewTimerEventElement(timerConfig);
                break;
            case ON_SUBSCRIPTION:
                MutableOnSubscriptionEventConfig onSubscriptionConfig = new MutableOnSubscriptionEventConfigImpl(name, event);
                config = onSubscriptionConfig;
                configElement = addNewOnSubscriptionEventElement(onSubscriptionConfig);
                break;
            case ON_DEMAND:
                MutableOnDemandEventConfig onDemandConfig = new MutableOnDemandEventConfigImpl(name, event);
                config = onDemandConfig;
                configElement = addNewOnDemandEventElement(onDemandConfig);
                break;
            case CUSTOM:
                MutableCustomEventConfig customConfig = new MutableCustomEventConfigImpl(name, event);
                config = customConfig;
                configElement = addNewCustomEventElement(customConfig);
                break;
            default:
                break;
        }
        
        if (configElement != null) {
            event.addEventConfig(config);
            createEventConfigurationSection(config, parent);
            // Reflow runs after the section exists, so the scrolled form is resized to include it.
            reflow(true);
            editor.setDirtyFlag();
        }
    }

    /**
     * A GENERIC event lets the user pick the configuration kind, while any other type fixes the
     * kind to the event's own type. Cancelling the kind dialog adds nothing.
     */
    private void createNewEventConfiguration(String name, Composite parent) {
        if(event.getEventType() != EventInstanceType.GENERIC) {
            createNewEventConfiguration(name, parent, event.getEventType());
        }
        else {
            EventConfigTypeDialog dialog = new EventConfigTypeDialog(this);
            if(dialog.open() == Window.OK) {
                createNewEventConfiguration(name, parent, dialog.getEventConfigType());
            }
        }
    }

    /**
     * Creates an expanded, collapsible section spanning both columns and titled with the
     * configuration name, builds its tables and registers them in the map, then adds the toolbar.
     * The heading gets its "(kind)" suffix only in addSectionToolbar, and the rename listener
     * relies on the name coming first.
     */
    private void createEventConfigurationSection(MutableEventConfig<?> eventConfig, Composite parent) {
        Section section = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        section.setLayoutData(gd);
        section.setText(eventConfig.getName());

        Composite cConfig = toolkit.createComposite(section);
        GridLayout gl = new GridLayout();
        cConfig.setLayout(gl);

        section.setClient(cConfig);

        EventConfigurationTables tableProvider = new EventConfigurationTables(this, editor, cConfig, eventConfig, toolkit);
        tables.put(eventConfig, tableProvider);

        addSectionToolbar(eventConfig, section);
    }

    
    /**
     * Menu entry labelled through the ADD message with the given text; selecting it runs
     * addNewElement with the supplier, so the dialog opens only when the entry is chosen.
     */
    private MenuItem addMenuItem(Menu menu, String text, MutableEventConfig<?> eventConfig, Supplier<EventConfigElement> supplier) {
        MenuItem item = new MenuItem(menu, SWT.NONE);
        item.setText(Messages.get(Message.ADD, text));
        item.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addNewElement(eventConfig, supplier);
            }
        });
        return item;
    }

    
    /**
     * Puts add, edit and remove tool items in the section's title bar. The add item pops up a menu
     * with one entry for the configuration's own kind, chosen by instanceof, plus an entry for
     * forwarding events that every section gets. Only the kind entry goes into addMenuItems, so
     * addEnabled does not affect the forwarding entry.
     */
    private void addSectionToolbar(MutableEventConfig<?> eventConfig, Section section) {
        ToolBar toolbar = new ToolBar(section, SWT.NONE);
        section.setTextClient(toolbar);
        
        ToolItem cAddButton = new ToolItem(toolbar, SWT.NONE);
        cAddButton.setImage(InstanceGraphicalEditor.ADD_ICON);

        final Menu menu = new Menu(cAddButton.getParent().getShell());
        final String addTitle;
        // The label chosen in each branch becomes the heading suffix; a configuration matching no
        // branch gets empty parentheses.
        if(eventConfig instanceof TimingEventConfig) {
            addMenuItems.add(addMenuItem(menu, Messages.get(Message.TIMING_EVENT).toLowerCase(), eventConfig, () -> addNewTimingEventElement((MutableTimingEventConfig) eventConfig)));
            addTitle = Messages.get(Message.TIMING);
        }
        else if (eventConfig instanceof TimerEventConfig) {
            addMenuItems.add(addMenuItem(menu, Messages.get(Message.TIMER_PERIOD).toLowerCase(), eventConfig, () -> addNewTimerEventElement((MutableTimerEventConfig) eventConfig)));
            addTitle = Messages.get(Message.TIMER);
        }
        else if(eventConfig instanceof OnDemandEventConfig) {
            addMenuItems.add(addMenuItem(menu, Messages.get(Message.ON_DEMAND_EVENT_SOURCE).toLowerCase(), eventConfig, () -> addNewOnDemandEventElement((MutableOnDemandEventConfig) eventConfig)));
            addTitle = Messages.get(Message.ON_DEMAND);
        }
        else if(eventConfig instanceof OnSubscriptionEventConfig) {
            addMenuItems.add(addMenuItem(menu, Messages.get(Message.ON_SUBSCRIPTION_EVENT_SOURCE).toLowerCase(), eventConfig, () -> addNewOnSubscriptionEventElement((MutableOnSubscriptionEventConfig) eventConfig)));
            addTitle = Messages.get(Message.ON_SUBSCRIPTION);
        }
        else if(eventConfig instanceof CustomEventConfig) {
            addMenuItems.add(addMenuItem(menu, Messages.get(Message.CUSTOM_EVENT_SOURCE).toLowerCase(), eventConfig, () -> addNewCustomEventElement((MutableCustomEventConfig) eventConfig)));
            addTitle = Messages.get(Message.CUSTOM);
        } else {
            addTitle = "";
        }

        // Example: a configuration named cfg ends up with a heading of the form "cfg (label)",
        // where the label comes from the kind's message.
        section.setText(section.getText()+" ("+addTitle+")");

        // The add item shows no element dialog itself; it only pops up the menu, whose entries act
        // on this section's configuration.
        cAddButton.addListener(SWT.Selection, e -> menu.setVisible(true));
        
        final EventInstanceForm form = this;
        
        MenuItem iForward = new MenuItem(menu, SWT.NONE);
        iForward.setText(Messages.get(Message.ADD, Messages.get(Message.FORWARDING_EVENT).toLowerCase()));
        iForward.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The add method already marks the editor dirty; this listener then shows the new
                // element in this section's tables, with the same layout and reflow steps as
                // addNewElement.
                ForwardingEvent forwardingEvent = addNewForwardingEventElement(eventConfig);
    		    
    		    if (forwardingEvent != null) {
	        		EventConfigurationTables tableProvider = tables.get(eventConfig);
	        		tableProvider.visitElement((MutableForwardingEvent) forwardingEvent);
	        		tableProvider.getTables()[0].getParent().getParent().layout(true, true);
	        		form.reflow(true);
                    editor.setDirtyFlag();
    		    }
            }
        });

 
        ToolItem cEditButton = new ToolItem(toolbar, SWT.NONE);
        cEditButton.setImage(InstanceGraphicalEditor.EDIT_ICON);
        
        ToolItem cRemoveButton = new ToolItem(toolbar, SWT.NONE);
        cRemoveButton.setImage(InstanceGraphicalEditor.DELETE_ICON);

		final ScrolledForm instance = this;

        cEditButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				InputDialog dialog = new InputDialog(null, InstanceUtils.FESA_INSTANCE, "New name for the event configuration", eventConfig.getName(), null);
				dialog.open();
				
				String newName = dialog.getValue();
				// Null means the dialog was cancelled. An unchanged name is accepted; as when
				// adding a configuration, the name of another one is refused.
				if (newName != null) {
					MutableEventConfig<?> other = event.getEventConfig(newName);
					if (other != null && other != eventConfig) {
						MessageBox mDialog = new MessageBox(instance.getShell(), SWT.ICON_WARNING);
						mDialog.setText(InstanceUtils.FESA_INSTANCE);
						mDialog.setMessage(Messages.get(Message.EVENT_CONFIGURATION_NAME_ALREADY_EXISTS_MSG));
						mDialog.open();
					}
					else if(validateEventConfigurationName(newName)) {
						// The heading starts with the name, so only that part is replaced and the
						// "(kind)" suffix stays.
						section.setText(newName + section.getText().substring(eventConfig.getName().length()));
						// The heading is updated before setName because the substring needs the
						// old name's length; e.g. renaming cfg in "cfg (X)" to beam keeps " (X)"
						// and gives "beam (X)".
						eventConfig.setName(newName);
						editor.setDirtyFlag();
					}
					else {
			            MessageBox mDialog = new MessageBox(instance.getShell(), SWT.ICON_WARNING | SWT.OK);
			            mDialog.setText(InstanceUtils.FESA_INSTANCE);
			            mDialog.setMessage(Messages.get(Message.EVENT_CONFIGURATION_NAME_VALIDATION_ERR, EVENT_CONFIGURATION_NAME_PATTERN));
			            mDialog.open();
					}
				}
			}
        });
        
        cRemoveButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Asks for confirmation, naming the configuration; only Yes removes anything.
                MessageBox dialog = new MessageBox(section.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                dialog.setText(InstanceUtils.FESA_INSTANCE);
                dialog.setMessage(Messages.get(Message.REMOVE_EVENT_CONFIG_CONFIRM_MSG, eventConfig.getName()));

                int result = dialog.open();
                if(result == SWT.YES) {
                    // The section and its widgets are disposed and the form reflowed, then the
                    // configuration is taken out of the event and the editor is marked dirty.
                    section.dispose();
                    instance.reflow(true);
                    event.removeEventConfig(eventConfig);
                    editor.setDirtyFlag();
                }
            }
        });
    }
}
