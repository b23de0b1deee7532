/*
 * Builds the scrolled form page that edits one class instance. The left panel holds the name and
 * rolling buffer fields and, when applicable, the timing domain data sections; the right panel
 * holds the thread priority groups. The constructor first reads the allowed timing domain names
 * and the template timing domain fields from the instance schema, and only then does createForm
 * lay out the sections. Every edit writes straight into the mutable class instance and marks the
 * editor dirty. A new timing domain data entry is built by cloning the template fields, and only
 * names not yet used by the instance can be chosen.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.TimingDomainDataInstance;
import cern.fesa.model.instance.TimingFieldInstance;
import cern.fesa.model.instance.mutable.MutableDeviceFieldInstance;
import cern.fesa.model.instance.mutable.MutableDimension;
import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.mutable.MutableFieldInstance;
import cern.fesa.model.instance.mutable.MutableTimingDomainDataInstance;
import cern.fesa.model.instance.mutable.MutableTimingFieldInstance;
import cern.fesa.model.instance.mutable.impl.MutableRollingBufferImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingDomainDataInstanceImpl;
import cern.fesa.model.instance.serialize.util.XmlSerializerUtils;
import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.plugin.editor.instance.InstanceEditorUtils;
import cern.fesa.plugin.editor.instance.ui.dialog.TimingDomainDataDialog;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class ClassInstanceForm extends ScrolledForm {
    private MutableFesaClassInstance classInstance;
    private FormToolkit toolkit;
    private Section infoSection;
    private Section prioSection;
    private Section timingSection;
    private InstanceGraphicalEditor editor;
    /**
     * Template fields read from the schema; each new timing domain data entry gets its own clones
     * of them.
     */
    private List<MutableFieldInstance> timingDomainDataFields;
    /**
     * Allowed timing domain names from the schema; when null, the add button is disabled.
     */
    private String[] timingDomainValues;

    public ClassInstanceForm(MutableFesaClassInstance classInstance, Composite parent, FormToolkit toolkit, InstanceGraphicalEditor editor) {
        super(parent, SWT.V_SCROLL);
        InstanceGraphicalEditor.initializeForm(this, toolkit);
        this.editor = editor;
        // Both schema-derived fields must be set before createForm runs, because the timing
        // section and its add button read them.
        this.timingDomainValues = InstanceEditorUtils.parseTimingDomainValues(editor.getInstanceSchemaLocation());
        this.classInstance = classInstance;
        this.toolkit = toolkit;
        timingDomainDataFields = XmlSerializerUtils.getTimingDomainDataFields(editor.getInstanceSchemaLocation(), classInstance);
        createForm();
    }

    public Section getInfoSection() {
        return infoSection;
    }

    public Section getTimingSection() {
        return timingSection;
    }

    public Section getPrioSection() {
        return prioSection;
    }

    private void createForm() {
        setText("Class Instance - " + classInstance.getName());
        toolkit.decorateFormHeading(getForm());
        getBody().setLayout(new GridLayout(2, false));

        // Left panel
        Composite leftComposite = toolkit.createComposite(getBody());
        leftComposite.setLayout(new GridLayout());
        infoSection = createInfoSection(leftComposite);
        // The timing section is built only when the instance already has timing data or the schema
        // supplies template fields; otherwise timingSection stays null, and so does
        // getTimingSection.
        if (!classInstance.getTimingDomainData().isEmpty() || !timingDomainDataFields.isEmpty()) {
            createTimingSection(leftComposite);
        }

        // Right panel
        Composite rightComposite = toolkit.createComposite(getBody());
        rightComposite.setLayout(new GridLayout());
        prioSection = createPrioSection(rightComposite);

        // Splits the body between the two panels in equal halves.
        InstanceGraphicalEditor.setGridDataSplitPanels(getBody(), leftComposite, rightComposite, 0.5);
    }

    private Section createInfoSection(Composite parent) {
        Section s = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR);
        s.setText(Messages.get(Message.INFORMATION));
        s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Composite c = toolkit.createComposite(s);
        c.setLayout(new GridLayout(2, true));
        s.setClient(c);

        toolkit.createLabel(c, Messages.get(Message.NAME));
        final Text fName = toolkit.createText(c, classInstance.getName(), SWT.SINGLE | SWT.BORDER);
        fName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Each keystroke renames the instance and marks the editor dirty, with no check on the
        // text, so an empty name is stored as is.
        fName.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent evt) {
                classInstance.setName(fName.getText());
                editor.setDirtyFlag();
            }
        });

        toolkit.createLabel(c, Messages.get(Message.ROLLING_BUFFER));
        final Text fRollingBuffer = toolkit.createText(c, "", SWT.SINGLE | SWT.BORDER);
        if (classInstance.getRollingBuffer() != null) {
            fRollingBuffer.setText(String.valueOf(classInstance.getRollingBuffer().getDepth()));
        }
        fRollingBuffer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fRollingBuffer.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent evt) {
                try {
                    // Integer.decode also accepts signed, hexadecimal and leading-zero octal text,
                    // so "0x10" gives depth 16 and "010" gives 8. Empty or non-numeric text falls
                    // to the catch, which removes the rolling buffer, and the editor is still
                    // marked dirty.
                    int depth = Integer.decode(fRollingBuffer.getText());
                    if (classInstance.getRollingBuffer() == null) {
                        classInstance.setRollingBuffer(new MutableRollingBufferImpl(depth));
                    } else {
                        classInstance.getRollingBuffer().setDepth(depth);
                    }
                } catch (NumberFormatException e) {
                    classInstance.setRollingBuffer(null);
                }
                editor.setDirtyFlag();
            }
        });
        // When focus leaves the field, text that does not decode is cleared, so the field shows
        // the same state as the model, whose buffer the modify listener has already set to null.
        fRollingBuffer.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                try {
                    Integer.decode(fRollingBuffer.getText());
                } catch (NumberFormatException ex) {
                    fRollingBuffer.setText("");
                }
            }
        });

        return s;
    }

    private void createTimingSection(Composite parent) {
        Section s = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR);
        // timingSection is assigned before addTimingAddButton runs, because that method puts its
        // toolbar in this section's title bar.
        timingSection = s;
        s.setText(Messages.get(Message.TIMING_DOMAIN_DATA));
        s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Composite c = toolkit.createComposite(s);
        addTimingAddButton(c);
        c.setLayout(new GridLayout());
        s.setClient(c);

        // One field section is added to the client composite for each existing timing domain data
        // entry, in the model's order.
        FieldSectionFactory fs = new FieldSectionFactory(toolkit, editor);
        for (MutableTimingDomainDataInstance timing : classInstance.getTimingDomainData()) {
            fs.createTimingDomainFieldsSection(this, timing, timing.getName(), c);
        }
    }

    private void addTimingAddButton(Composite parent) {
        ToolBar toolbar = new ToolBar(timingSection, SWT.NONE);
        timingSection.setTextClient(toolbar);
        ToolItem addButton = new ToolItem(toolbar, SWT.NONE);
        addButton.setImage(InstanceGraphicalEditor.ADD_ICON);
        // Adding is impossible when there are no template fields to clone or the allowed names
        // could not be read.
        if (timingDomainDataFields.isEmpty() || timingDomainValues == null) {
            addButton.setEnabled(false);
        } else {
            final ClassInstanceForm formInstance = this;
            addButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The remaining names are computed at click time, so entries added since the
                    // form opened are excluded.
                    List<String> possibleTimingDomains = remainingTimingValues();
                    if (possibleTimingDomains.isEmpty()) {
                        MessageBox mDialog = new MessageBox(formInstance.getShell(), SWT.ICON_WARNING);
                        mDialog.setText(InstanceUtils.FESA_INSTANCE);
                        mDialog.setMessage(Messages.get(Message.NO_TIMING_DOMAINS_AVAILABLE));
                        mDialog.open();
                        return;
                    }
                    TimingDomainDataDialog dialog = new TimingDomainDataDialog(formInstance, possibleTimingDomains.toArray(new String[possibleTimingDomains
                            .size()]));
                    int open = dialog.open();
                    if (open == TimingDomainDataDialog.OK) {
                        // parent is the timing section's client composite, so the new section
                        // appears below the existing ones.
                        addTimingDomainDataInstance(dialog.getTimingDomain(), parent);
                    }
                }
            });
        }
    }

    /**
     * Registers the new entry in the class instance first, then fills it with clones of the
     * template fields: timing fields are bound to the new entry, and all other fields are cloned
     * as device fields. While cloning, dimension references are collected by field name, and they
     * are resolved only after every field is added, because a dimension may refer to a field that
     * is cloned later in the loop.
     */
    private void addTimingDomainDataInstance(String timingDomain, Composite parent) {
        MutableTimingDomainDataInstance tdd = new MutableTimingDomainDataInstanceImpl(timingDomain, classInstance);
        classInstance.addTimingDomainData(tdd);
        Map<MutableDimension, String> dimFieldRefs = new HashMap<>();
        for (MutableFieldInstance field : timingDomainDataFields) {
            // The type check uses the read-only interface, but the cast is to the mutable type, so
            // every template timing field must also be mutable.
            if (field instanceof TimingFieldInstance) {
                MutableTimingFieldInstance timingField = InstanceUtils.cloneTimingField((MutableTimingFieldInstance) field, tdd);
                tdd.addTimingField(timingField);
            } else {
                MutableDeviceFieldInstance deviceField = InstanceUtils.cloneDeviceField((MutableDeviceFieldInstance) field, null, dimFieldRefs);
                tdd.addField(deviceField);
            }
        }
        for (Entry<MutableDimension, String> entry : dimFieldRefs.entrySet()) {
            // Each collected dimension is pointed at the field of the same name inside the new
            // entry, not at a template field.
            entry.getKey().setField(tdd.getField(entry.getValue()));
        }
        FieldSectionFactory fs = new FieldSectionFactory(toolkit, editor);
        fs.createTimingDomainFieldsSection(this, tdd, timingDomain, parent);
        // The form is reflowed and the body laid out again (deferred) so the scrolled area grows
        // to fit the new section.
        this.reflow(true);
        getBody().getShell().layout(new Control[] { getBody() }, SWT.DEFER);
        editor.setDirtyFlag();
    }

    private List<String> remainingTimingValues() {
        // The list is copied into an ArrayList because the list from Arrays.asList is fixed-size
        // and removeAll would fail on it. For example, allowed [A, B, C] with B already present
        // leaves [A, C]. This method is reached only when the add button is enabled, so
        // timingDomainValues is not null.
        List<String> values = new ArrayList<>(Arrays.asList(timingDomainValues));
        List<String> presentValues = classInstance.getTimingDomainData().stream().map(TimingDomainDataInstance::getName).collect(Collectors.toList());
        values.removeAll(presentValues);
        return values;
    }

    private Section createPrioSection(Composite parent) {
        Section s = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR);
        s.setText(Messages.get(Message.PRIO_MANAGEMENT));
        s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Composite c = toolkit.createComposite(s);
        c.setLayout(new GridLayout());
        s.setClient(c);

        ThreadSection ts = new ThreadSection(toolkit, editor);

        // Each thread group is added only when it has threads; when all three are empty, the
        // section shows just its title.
        if (!classInstance.getClientNotificationThreads().isEmpty()) {
            ts.threadGroup(Messages.get(Message.CLIENT_NOTIFICATIONS), classInstance.getClientNotificationThreads(), c);
        }
        if (!classInstance.getCustomEventSourceThreads().isEmpty()) {
            ts.threadGroup(Messages.get(Message.CUSTOM_EVENT_SOURCES), classInstance.getCustomEventSourceThreads(), c);
        }
        if (!classInstance.getOnDemandEventSourceThreads().isEmpty()) {
            ts.threadGroup(Messages.get(Message.ON_DEMAND_EVENT_SOURCES), classInstance.getOnDemandEventSourceThreads(), c);
        }

        return s;
    }
}
