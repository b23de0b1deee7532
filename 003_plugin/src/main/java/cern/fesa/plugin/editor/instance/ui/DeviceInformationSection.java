/*
 * Builds an Eclipse Forms section that shows and edits a device instance's general data: id,
 * state, description, timing domain, accelerator, accelerator zone, main mux criterion and cycle
 * bound. Each editable combo or text writes its value into the MutableDeviceInstance and calls
 * editor.setDirtyFlag(). Timing domain, accelerator and zone form a cascade. The accelerator
 * choices come from DeviceConfigurationManager for the current timing domain, and the zone choices
 * for the current accelerator. A model value missing from those choices is replaced by the first
 * entry of the sorted set. Mouse wheel events are discarded on every combo.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.instance.Accelerator;
import cern.fesa.model.instance.TimingDomain;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.util.DeviceState;
import cern.fesa.plugin.editor.instance.InstanceEditorUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Arrays;
import java.util.SortedSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInformationSection {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceInformationSection.class);

    /**
     * "NONE" is the only criterion that leaves the cycle bound combo editable; any other value
     * forces cycle bound to true.
     */
    public static final String MUX_CRITERION_VALUES[] = new String[] {"NONE", "USER"};

    /**
     * The state combo is filled from device.getState().toString(), and its selection is read back
     * through DeviceState.getEnum, so these strings must match what that enum prints and parses.
     */
    private static final String STATE_VALUES[] = new String[] {"development", "operational", "expert", "obsolete"};

    /**
     * Looked up once when the class loads and shared by every section, so the service must be
     * registered before this class is first used.
     */
    private static DeviceConfigurationManager DEV_CONF_MANAGER = ServiceLocator
            .getService(DeviceConfigurationManager.class);

    /**
     * Can be null, in which case createSection fills the timing domain combo with an empty list.
     */
    private String[] timingDomainValues;

    private MutableDeviceInstance device;

    private FormToolkit toolkit;

    private Composite parent;

    private Section section;

    private InstanceGraphicalEditor editor;

    /**
     * These three combos are fields because the update methods refill them after createSection
     * returns.
     */
    private Combo fTimingDomain;

    private Combo fAccelerator;

    private Combo fAcceleratorZone;

    public DeviceInformationSection(MutableDeviceInstance device, FormToolkit toolkit, Composite parent,
            InstanceGraphicalEditor editor) {
        this.editor = editor;
        this.device = device;
        this.toolkit = toolkit;
        this.parent = parent;
        // Must run before createSection, which reads timingDomainValues to fill the timing domain
        // combo.
        this.timingDomainValues = InstanceEditorUtils.parseTimingDomainValues(editor.getInstanceSchemaLocation());
        this.section = createSection();
    }

    public Section getSection() {
        return section;
    }

    private Section createSection() {
        Section s = toolkit.createSection(parent, Section.TITLE_BAR);
        s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        s.setText(Messages.get(Message.INFORMATION));

        Composite comp = toolkit.createComposite(s);
        s.setClient(comp);
        GridLayout mainLayout = new GridLayout();
        mainLayout.numColumns = 2;
        comp.setLayout(mainLayout);

        // The id row is added only when the device already has an id, and its text is disabled so
        // it cannot be edited.
        if (device.getId() != null) {
            toolkit.createLabel(comp, Messages.get(Message.DEVICE_ID));
            Text fDeviceId = new Text(comp, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
            fDeviceId.setText(String.valueOf(device.getId().getId()));
            fDeviceId.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            fDeviceId.setEnabled(false);
        }

        if (device.getState() != null) {
            toolkit.createLabel(comp, Messages.get(Message.STATE));
            final Combo fState = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
            fState.setItems(STATE_VALUES);
            fState.setText(device.getState().toString());
            fState.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            fState.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent evt) {
                    // The enum is compared by reference, so the model is written and the editor
                    // marked dirty only on a real change of state.
                    DeviceState newState = DeviceState.getEnum(fState.getText());
                    if (device.getState() != newState) {
                        device.setState(newState);
                        editor.setDirtyFlag();
                    }
                }
            });
            // Keep the mouse wheel from changing the selection
            fState.addListener(SWT.MouseWheel, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    event.doit = false;
                }
            });
        }

        toolkit.createLabel(comp, Messages.get(Message.DESCRIPTION));
        final Text fDescription = new Text(comp, SWT.BORDER);
        fDescription.setText(device.getDescription());
        fDescription.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Every edit is copied to the model and marks the editor dirty, with no check that the
        // text actually differs.
        fDescription.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                device.setDescription(fDescription.getText());
                editor.setDirtyFlag();
            }
        });

        toolkit.createLabel(comp, Messages.get(Message.TIMING_DOMAIN));
        fTimingDomain = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        fTimingDomain.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fTimingDomain.addListener(SWT.MouseWheel, new Listener() {
            @Override
            public void handleEvent(Event event) {
                event.doit = false;
            }
        });

        toolkit.createLabel(comp, Messages.get(Message.ACCELERATOR));
        fAccelerator = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        fAccelerator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fAccelerator.addListener(SWT.MouseWheel, new Listener() {
            @Override
            public void handleEvent(Event event) {
                event.doit = false;
            }
        });

        toolkit.createLabel(comp, Messages.get(Message.ACCELERATOR_ZONE));
        fAcceleratorZone = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        fAcceleratorZone.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fAcceleratorZone.addListener(SWT.MouseWheel, new Listener() {
            @Override
            public void handleEvent(Event event) {
                event.doit = false;
            }
        });

        toolkit.createLabel(comp, Messages.get(Message.MAIN_MUX_CRITERION));
        final Combo fMuxCriterion = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        fMuxCriterion.setItems(MUX_CRITERION_VALUES);
        fMuxCriterion.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fMuxCriterion.addListener(SWT.MouseWheel, new Listener() {
            @Override
            public void handleEvent(Event event) {
                event.doit = false;
            }
        });

        // The comparison keeps the initial setText below from marking the editor dirty when it
        // merely restores the model's own value.
        fMuxCriterion.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent evt) {
                if (!device.getMuxCriterion().getValue().equals(fMuxCriterion.getText())) {
                    device.getMuxCriterion().setValue(fMuxCriterion.getText());
                    editor.setDirtyFlag();
                }
            };
        });

        // The cycle bound row and its link to the mux criterion exist only when the device has a
        // cycle bound.
        if (device.getCycleBound() != null) {
            toolkit.createLabel(comp, Messages.get(Message.CYCLE_BOUND));
            final Combo fCycleBound = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
            fCycleBound.setItems(new String[] {"true", "false"});

            fCycleBound.setText(device.getCycleBound().toString());
            fCycleBound.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            fCycleBound.addListener(SWT.MouseWheel, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    event.doit = false;
                }
            });

            fCycleBound.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent evt) {
                    // The combo text is parsed with Boolean.valueOf, so "true" gives true and
                    // anything else gives false; the model changes only when that differs from the
                    // stored flag.
                    if (!(device.getCycleBound() == Boolean.valueOf(fCycleBound.getText()).booleanValue())) {
                        device.setCycleBound(Boolean.valueOf(fCycleBound.getText()));
                        editor.setDirtyFlag();
                    }
                }
            });

            // A multiplexed device is always cycle bound
            fMuxCriterion.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    // For example, "USER" sets the cycle bound combo to "true", which through its
                    // own listener writes true into the model if it was false, and locks the
                    // combo; switching back to "NONE" only unlocks it.
                    if (!fMuxCriterion.getText().equals("NONE")) {
                        fCycleBound.setText("true");
                        fCycleBound.setEnabled(false);
                    } else {
                        fCycleBound.setEnabled(true);
                    }
                }
            });
        }

        // Runs after every mux listener is registered, so the initial criterion also applies the
        // cycle bound rule, e.g. a device loaded with "USER" opens with cycle bound locked to
        // true.
        fMuxCriterion.setText(device.getMuxCriterion().getValue());

        // Runs before the timing domain, accelerator and zone listeners below are attached, so the
        // first fill writes to the model only through the corrections made in the update methods.
        updateTimingDomains(timingDomainValues == null ? new String[0] : timingDomainValues);

        fTimingDomain.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent evt) {
                // Each change stores the new domain, marks the editor dirty and refreshes the
                // accelerator choices, which may in turn replace the accelerator and zone.
                Combo c = (Combo) evt.getSource();
                device.getTimingDomain().setValue(c.getText());
                editor.setDirtyFlag();
                updateAccelerators(device.getTimingDomain());
            }
        });

        fAccelerator.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent evt) {
                Combo c = (Combo) evt.getSource();
                // Empty text is skipped so that no empty accelerator is written into the model.
                if (!c.getText().equals("")) {
                    device.getAccelerator().setValue(c.getText());
                    editor.setDirtyFlag();

                    if (fAcceleratorZone != null) {
                        updateAcceleratorZones(device.getAccelerator());
                    }
                }
            }
        });

        if (fAcceleratorZone != null) {
            fAcceleratorZone.addModifyListener(new ModifyListener() {

                @Override
                public void modifyText(ModifyEvent evt) {
                    Combo c = (Combo) evt.getSource();
                    // Empty or unchanged zone text leaves the model and dirty flag untouched.
                    if (!c.getText().equals("") && !c.getText().equals(device.getAcceleratorZone().getValue())) {
                        device.getAcceleratorZone().setValue(c.getText());
                        editor.setDirtyFlag();
                    }
                }
            });
        }

        return s;
    }

    /**
     * Replaces the domain list, selects the device's stored domain and cascades into the
     * accelerator and zone combos.
     */
    protected void updateTimingDomains(String[] timingDomains) {
        fTimingDomain.setItems(timingDomains);
        fTimingDomain.setText(device.getTimingDomain().getValue());
        updateAccelerators(device.getTimingDomain());
    }

    /**
     * Example: if the manager returns {"LHC", "SPS"} and the device holds "PS", the model
     * accelerator becomes "LHC", the combo is refilled and set to "LHC", and the editor is marked
     * dirty. If the set is empty, an error is logged and neither the accelerator nor the zone
     * combo is changed.
     */
    protected void updateAccelerators(TimingDomain timingDomain) {
        SortedSet<String> acceleratorValues = DEV_CONF_MANAGER.getAccelerators(timingDomain.getValue());
        if (acceleratorValues.isEmpty()) {
            LOGGER.error("Unknown timing domain " + timingDomain);
            return;
        }

        String accelerator = device.getAccelerator().getValue();
        boolean acceleratorChanged = false;
        if (!acceleratorValues.contains(accelerator)) {
            accelerator = acceleratorValues.first();
            acceleratorChanged = true;
            device.getAccelerator().setValue(accelerator);
        }

        String[] acceleratorValuesArray = acceleratorValues.toArray(new String[acceleratorValues.size()]);
        // Items are replaced only when the list really differs, so an unchanged list keeps its
        // current selection.
        if (!Arrays.equals(fAccelerator.getItems(), acceleratorValuesArray)) {
            fAccelerator.setItems(acceleratorValuesArray);
        }

        // The combo text is rewritten when the model value was corrected, or when the combo shows
        // something else; only a corrected model value marks the editor dirty.
        if (acceleratorChanged || !fAccelerator.getText().equals(accelerator)) {
            fAccelerator.setText(accelerator);
            if (acceleratorChanged) {
                editor.setDirtyFlag();
            }
        }

        // The zones are refreshed on every accelerator update, even when the accelerator itself
        // did not change.
        if (fAcceleratorZone != null) {
            updateAcceleratorZones(device.getAccelerator());
        }
    }

    /**
     * An empty zone set is accepted only for accelerator "NONE"; then the zone combo and the model
     * zone are left as they are. For any other accelerator an empty set is logged as unknown.
     */
    protected void updateAcceleratorZones(Accelerator accelerator) {

        SortedSet<String> acceleratorZoneValues = DEV_CONF_MANAGER.getAcceleratorZones(accelerator.getValue());
        if (acceleratorZoneValues.isEmpty() && !accelerator.getValue().equals("NONE")) {
            LOGGER.error("Unknown accelerator: " + accelerator.getValue());
            return;
        }

        String acceleratorZone = device.getAcceleratorZone().getValue();
        boolean acceleratorZoneChanged = false;
        if (!acceleratorZoneValues.isEmpty()) {
            if (!acceleratorZoneValues.contains(acceleratorZone)) {
                // Example: for zones {"A", "B"} with a stored zone "C", the model zone becomes
                // "A".
                acceleratorZone = acceleratorZoneValues.first();
                acceleratorZoneChanged = true;
                device.getAcceleratorZone().setValue(acceleratorZone);
            }

            String[] acceleratorZoneValuesArray = acceleratorZoneValues
                    .toArray(new String[acceleratorZoneValues.size()]);
            if (!Arrays.equals(fAcceleratorZone.getItems(), acceleratorZoneValuesArray)) {
                fAcceleratorZone.setItems(acceleratorZoneValuesArray);
            }

            // Here the editor is marked dirty whenever the combo text is rewritten, whether or not
            // the model zone was corrected.
            if (acceleratorZoneChanged || !fAcceleratorZone.getText().equals(acceleratorZone)) {
                fAcceleratorZone.setText(acceleratorZone);
                editor.setDirtyFlag();
            }
        }
    }

}
