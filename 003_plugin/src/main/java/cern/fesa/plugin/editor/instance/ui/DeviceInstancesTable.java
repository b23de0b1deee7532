package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.mutable.MutableDeviceFieldInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.model.instance.mutable.MutableFieldInstance;
import cern.fesa.model.instance.mutable.MutableStructuredDeviceField;
import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeDataType;
import cern.fesa.plugin.editor.instance.InstanceEditorUtils;
import cern.fesa.plugin.editor.instance.ui.devicestable.DeviceConfigurationViewer;
import cern.fesa.plugin.editor.instance.ui.devicestable.DeviceEventMappingsViewer;
import cern.fesa.plugin.editor.instance.ui.devicestable.DeviceFieldsViewer;
import cern.fesa.plugin.editor.instance.ui.devicestable.DeviceNameViewer;
import cern.fesa.plugin.editor.instance.ui.devicestable.DeviceStructuredFieldViewer;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Devices table editor.
 *
 */
public class DeviceInstancesTable extends ScrolledForm {

    /** The toolkit initialization */
	private final FormToolkit toolkit;

	/** Devices */
	private final List<MutableDeviceInstance> devices;

    /** Timing domain values */
	private String[] timingDomainValues = null;

	/** Fields */
	private List<MutableDeviceFieldInstance> fields;

	/** Structured fields */
	private List<MutableStructuredDeviceField> structuredFields;

	/** The last event selected */
	private int lastEventSelected = 0;

	/** The last field selected */
	private int lastFieldSelected = 0;

	/** The last structured field selected */
	private int[] lastStructSelected;

	/** Events */
	private final List<MutableEventInstance> events;

	/** Viewers */
	private Set<TableViewer> tableViewers;

	/** Tables */
	private Set<Table> allTables;

	/** Main device names table */
	private Table deviceNamesTable;

	/** Main device events table */
	private Table deviceEventsTable;

	/** Main device configuration table */
	private Table deviceMainConfTable;

	/** Structured field tables */
	private List<Table> structuredFieldTables;

	/** Device fields table */
	private Table deviceFieldsTable;

	/** Name menu */
	private Menu namesMenu;

	/** Device configuration menu */
	private Menu confMenu;

	/** Event menu */
	private Menu eventMenu;

	/** Field menu */
	private Menu fieldMenu;

	/** The base menus */
	private List<Menu> baseMenus;

	/** The graphical editor */
	private final InstanceGraphicalEditor editor;

	/**
	 * The constructor.
	 *
	 * @param devices
	 *            The set of devices
	 * @param parent
	 *            The parent composite
	 * @param toolkit
	 *            The form toolkit to use to create the composite
	 * @param editor
	 *            The associated graphical editor
	 */
    public DeviceInstancesTable(final Collection<MutableDeviceInstance> devices, final Composite parent, final FormToolkit toolkit,
            final InstanceGraphicalEditor editor) {
        super(parent, SWT.NONE);

        this.toolkit = toolkit;
        this.devices = new ArrayList<MutableDeviceInstance>(devices);
        this.editor = editor;
        this.tableViewers = new HashSet<TableViewer>();
        this.allTables = new HashSet<Table>();
        this.fields = new ArrayList<MutableDeviceFieldInstance>();
        this.structuredFields = new ArrayList<MutableStructuredDeviceField>();
        this.structuredFieldTables = new ArrayList<Table>();
        this.baseMenus = new ArrayList<Menu>();

        InstanceGraphicalEditor.initializeForm(this, toolkit);

        if (!devices.isEmpty()) {
            // Get the values from the schema
            timingDomainValues = InstanceEditorUtils.parseTimingDomainValues(editor.getInstanceSchemaLocation());
            // Get the events of the first element
            events = new ArrayList<MutableEventInstance>(devices.iterator().next().getFesaClassInstance().getEventInstances());
            // Only the first device's fields decide the table layout; every device is assumed to
            // have fields with the same names, since the apply-to-all actions look them up by name
            // on each device.
            devices.iterator().next().getFields().forEach(x -> {
                if (x instanceof MutableStructuredDeviceField) {
                    // Structured fields are collected separately because each one gets its own
                    // section and table, while plain fields share one fields table.
                    structuredFields.add((MutableStructuredDeviceField) x);
                } else {
                    fields.add(x);
                }
            });

            // One remembered column index per structured field table, indexed like
            // structuredFields and structuredFieldTables, all starting at column 0.
            this.lastStructSelected = new int[this.structuredFields.size()];
        } else {
            events = new ArrayList<MutableEventInstance>();
        }

        createForm();
    }

	/**
	 * Create the form.
	 */
	private void createForm() {
		initFormBody();

		final Composite fixedComp = this.toolkit.createComposite(this.getBody());
		final ScrolledComposite rightScroll = new ScrolledComposite(this.getBody(), SWT.H_SCROLL);
		final Composite rightComp = this.toolkit.createComposite(rightScroll);

        initFormMainComposites(fixedComp, rightScroll, rightComp);

        Section sName = this.createLeftPart(fixedComp);

		// Sections are all created before viewers so the grid's first row holds every title and
		// the second row the tables below them; both methods must create items in the same order.
		this.createRightPartSections(rightComp);
		this.createRightPartViewers(rightComp);

        // Add form listeners
        addListeners(rightScroll, sName);

		// Add a menu to each table
        addContextualMenus();

		// Fill with extra empty items
        for (final Table table : new Table[] { this.deviceNamesTable, this.deviceEventsTable, this.deviceMainConfTable, this.deviceFieldsTable }) {
			// The events and fields tables are null when their lists are empty, so they are
			// skipped here.
			if (table != null) {
				for (final TableColumn column : table.getColumns()) {
					column.pack();
				}
				// Each table gets one trailing empty row; other code relies on exactly one such
				// row at the bottom (loops stop at getItemCount() - 1, remove treats the last row
				// as no device).
				final TableItem item = new TableItem(table, SWT.NONE);
				item.setText("");
			}
		}

		// Fill structured fields with extra empty items
        for (final Table table : this.structuredFieldTables) {
			for (final TableColumn column : table.getColumns()) {
				column.pack();
			}
            final TableItem item = new TableItem(table, SWT.NONE);
			item.setText("");
		}

		// The scrolled area needs an explicit minimum size, otherwise the horizontal scroll bar
		// would not appear when the tables are wider than the view.
		rightScroll.setMinSize(rightComp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		this.getBody().getShell().layout(new Control[] { this.getBody() }, SWT.ALL);
	}

    /**
     * Init main composites for this form.
     * 
     * @param fixedComp fixedComp
     * @param rightScroll rightScroll
     * @param rightComp rightComp
     */
    private void initFormMainComposites(Composite fixedComp, ScrolledComposite rightScroll, Composite rightComp) {
        fixedComp.setLayout(new GridLayout());
        fixedComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        rightScroll.setExpandHorizontal(true);
        rightScroll.setExpandVertical(true);
        rightScroll.setAlwaysShowScrollBars(true);
        rightScroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        rightScroll.setContent(rightComp);

        // One grid column for each right-hand table: the configuration table, one per structured
        // field, plus the events and fields tables when those lists are non-empty. This must match
        // what createRightPartSections and createRightPartViewers create, or sections and tables
        // fall out of line.
        int totalComposites = this.structuredFields.size() + 1;
        if (!this.fields.isEmpty()) {
            totalComposites++;
        }
        if (!this.events.isEmpty()) {
            totalComposites++;
        }
        rightComp.setLayout(new GridLayout(totalComposites, false));
        rightComp.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    }

    /**
	 * Init the form body.
	 */
	private void initFormBody() {
		this.setText(Messages.get(Message.DEVICES));
        this.toolkit.decorateFormHeading(this.getForm());
		this.getBody().setLayout(new GridLayout(2, false));
        this.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * Create left part - names.
	 *
	 * @param fixedComp
	 * @return section.
	 */
	private Section createLeftPart(final Composite fixedComp) {
		final Section sName = this.toolkit.createSection(fixedComp, ExpandableComposite.TITLE_BAR);
		sName.setText("Name");
		sName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final DeviceNameViewer deviceNames = new DeviceNameViewer(fixedComp, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL, this.editor);
		this.tableViewers.add(deviceNames);

		deviceNames.setInput(this.devices);
		this.deviceNamesTable = deviceNames.getTable();

        // Add table
        this.allTables.add(deviceNames.getTable());

		return sName;
	}

	/**
	 * Create right part - sections.
	 *
	 * @param rightComp
	 */
	private void createRightPartSections(final Composite rightComp) {

		final Section sConf = this.toolkit.createSection(rightComp, ExpandableComposite.TITLE_BAR);
		sConf.setText(Messages.get(Message.CONFIGURATION));
		sConf.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        for (final MutableStructuredDeviceField struct : this.structuredFields) {
			final Section sBase = this.toolkit.createSection(rightComp, ExpandableComposite.TITLE_BAR);
			sBase.setText(struct.getName());
			sBase.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}

        if (!this.events.isEmpty()) {
			final Section sEventConf = this.toolkit.createSection(rightComp, ExpandableComposite.TITLE_BAR);
			sEventConf.setText(Messages.get(Message.EVENT_MAPPINGS));
			sEventConf.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}

        if (!this.fields.isEmpty()) {
			final Section sFields = this.toolkit.createSection(rightComp, ExpandableComposite.TITLE_BAR);
			sFields.setText(Messages.get(Message.FIELDS));
			sFields.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
	}

	/**
	 * Create the viewers in the right side of the body.
	 *
	 * @param rightComp
	 */
	private void createRightPartViewers(final Composite rightComp) {
		// Table viewer
		final DeviceConfigurationViewer deviceConfs = new DeviceConfigurationViewer(rightComp, SWT.BORDER | SWT.MULTI | SWT.NO_SCROLL, this.editor,
				this.timingDomainValues);
		this.tableViewers.add(deviceConfs);
        deviceConfs.setInput(this.devices);
		this.deviceMainConfTable = deviceConfs.getTable();
        // Add table
        this.allTables.add(deviceConfs.getTable());

		for (final MutableStructuredDeviceField struct : this.structuredFields) {
			final DeviceStructuredFieldViewer structViewer = new DeviceStructuredFieldViewer(rightComp, SWT.BORDER | SWT.MULTI | SWT.NO_SCROLL, this.editor,
					struct);
			this.tableViewers.add(structViewer);
			structViewer.setInput(this.devices);
			final Table structTable = structViewer.getTable();
			this.structuredFieldTables.add(structTable);
			// Add table
			this.allTables.add(structTable);
		}

		if (!this.events.isEmpty()) {
			final DeviceEventMappingsViewer eventMappingViewer = new DeviceEventMappingsViewer(rightComp, SWT.BORDER | SWT.MULTI | SWT.NO_SCROLL,
					this.editor, this.events);
			this.tableViewers.add(eventMappingViewer);
			eventMappingViewer.setInput(this.devices);
			this.deviceEventsTable = eventMappingViewer.getTable();
			// Add table
			this.allTables.add(this.deviceEventsTable);
		}

		if (!this.fields.isEmpty()) {
			final DeviceFieldsViewer fieldsViewer = new DeviceFieldsViewer(rightComp, SWT.BORDER | SWT.MULTI | SWT.NO_SCROLL, this.editor, this.fields);
			this.tableViewers.add(fieldsViewer);
			fieldsViewer.setInput(this.devices);
			this.deviceFieldsTable = fieldsViewer.getTable();
			// Add table
			this.allTables.add(this.deviceFieldsTable);
		}
	}

    /**
     * Add listeners to the form.
     * 
     * @param rightScroll Scrolled composite
     * @param sName section
     */
    private void addListeners(final ScrolledComposite rightScroll, final Section sName) {
        final ScrolledForm form = this;

        // Form resize listener
        this.getBody().addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // Body height is the client area minus the form heading and the horizontal scroll
                // bar of the right part, so the tables never extend under that bar.
                final int height = form.getClientArea().height - (form.getForm().getHead().getSize().y + rightScroll.getHorizontalBar().getSize().y);
                form.getBody().setSize(form.getBody().getSize().x, height);
                rightScroll.setSize(rightScroll.getSize().x, height);
                for (final Table t : DeviceInstancesTable.this.allTables) {
                    // Every table is given the same height, the scroll client area minus the
                    // scroll bar and the name section title, so rows stay level across tables.
                    t.setSize(t.getSize().x, rightScroll.getClientArea().height - rightScroll.getHorizontalBar().getSize().y - sName.getSize().y
                            - sName.clientVerticalSpacing);
                }
            }
        });
        for (final Table t : this.allTables) {
            // A table can be resized by its own layout; this resets it to the shared height so
            // tables keep lining up.
            t.addListener(SWT.Resize, e -> {
                t.setSize(t.getSize().x, rightScroll.getClientArea().height -
                        rightScroll.getHorizontalBar().getSize().y - sName.getSize().y - sName.clientVerticalSpacing);
            });
        }
        // Only the names table's scroll bar drives scrolling; the others use NO_SCROLL, so its top
        // index is copied to every table to keep rows aligned.
        this.deviceNamesTable.getVerticalBar().addListener(SWT.Selection, event -> {
            final int topIndex = this.deviceNamesTable.getTopIndex();
            for (final Table table : DeviceInstancesTable.this.allTables) {
                table.setTopIndex(topIndex);
            }
        });
        for (final Table t : this.allTables) {
            // Selecting rows in any table selects the same row indices in all others, which the
            // menu actions depend on to map a selection to a device index.
            t.addListener(SWT.Selection, e -> {
                for (final Table other : DeviceInstancesTable.this.allTables) {
                    if (t != other) {
                        other.setSelection(t.getSelectionIndices());
                    }
                }
            });
        }
    }

	/**
	 * Add menu contributions on the different tables.
	 *
	 */
	private void addContextualMenus() {
		// Name menu
		createDeviceNamesContextMenu();
		
		// Create device configuration menu
		createDeviceConfigurationContextMenu();

		// Create base menus
		createStructFieldsContextMenus();

		// Create events menu
		if (!this.events.isEmpty()) {
			createEventMappingsContextMenu();
		}

		// Create field menu
		if (!this.fields.isEmpty()) {
			createDeviceFieldsContextMenu();
		}
	}

	/**
	 *  Creates the context menu for the device names tag of the devices table.
	 *
	 */
	private void createDeviceNamesContextMenu() {
		this.namesMenu = new Menu(this.deviceNamesTable);
		this.deviceNamesTable.setMenu(this.namesMenu);

		createGoToDeviceMenuItem(this.namesMenu, this.deviceNamesTable);

		// Add new device
		createAddNewDeviceMenuItem(this.namesMenu);

		// Duplicate device
		createDuplicateDeviceMenuItem(this.namesMenu, this.deviceNamesTable);

		// Remove device
		createRemoveDeviceMenuItem(this.namesMenu, this.deviceNamesTable);
	}

	/**
	 *  Creates the context menu for the device configuration tag of the devices table.
	 *
	 */
	private void createDeviceConfigurationContextMenu() {
		this.confMenu = new Menu(this.deviceMainConfTable);
		this.deviceMainConfTable.setMenu(this.confMenu);

		createGoToDeviceMenuItem(this.confMenu, this.deviceMainConfTable);

		// Add new device
		createAddNewDeviceMenuItem(this.confMenu);

		// Apply configuration
		final MenuItem mApplyConf = new MenuItem(this.confMenu, SWT.NONE);
		mApplyConf.setText(Messages.get(Message.APPLY_CONFIGURATION_ALL_DEVICES));
		mApplyConf.addListener(SWT.Selection, e -> {
			if (!isDeviceSelected(DeviceInstancesTable.this.deviceMainConfTable)) {
				return;
			}
			// Only the first selected row is used as the source of the configuration.
			final TableItem item = DeviceInstancesTable.this.deviceMainConfTable.getSelection()[0];
			final String timing = item.getText(0);
			final String accelerator = item.getText(1);
			final String acceleratorZone = item.getText(2);
			final String muxCriterion = item.getText(3);
			final Boolean cycleBound;
			// An empty cycle-bound cell means no value, stored as null rather than parsed as
			// false.
			if (item.getText(4).equals("")) {
				cycleBound = null;
			} else {
				cycleBound = Boolean.valueOf(item.getText(4));
			}

			for (final MutableDeviceInstance dev : DeviceInstancesTable.this.devices) {
				// A device is only written, and the editor only marked dirty, when a value
				// differs; a missing accelerator zone or cycle bound on a device is left as is
				// rather than counted as a difference.
				if (!(dev.getTimingDomain().getValue().equals(timing) &&
                        dev.getAccelerator().getValue().equals(accelerator) &&
                        dev.getMuxCriterion().getValue().equals(muxCriterion) &&
                        (dev.getAcceleratorZone() == null
                        || dev.getAcceleratorZone().getValue().equals(acceleratorZone))
                        && (dev.getCycleBound() == null || dev.getCycleBound() == cycleBound))) {
					dev.getTimingDomain().setValue(timing);
					dev.getAccelerator().setValue(accelerator);
					if (dev.getAcceleratorZone() != null) {
						dev.getAcceleratorZone().setValue(acceleratorZone);
					}
					dev.getMuxCriterion().setValue(muxCriterion);
					if (dev.getCycleBound() != null) {
						dev.setCycleBound(cycleBound);
					}
					DeviceInstancesTable.this.editor.setDirtyFlag();
				}
			}

			// Update the visual table
			for (int i = 0; i < DeviceInstancesTable.this.deviceMainConfTable.getItemCount() - 1; i++) {
				final TableItem ti = DeviceInstancesTable.this.deviceMainConfTable.getItem(i);
				ti.setText(0, timing);
				ti.setText(1, accelerator);
				ti.setText(2, acceleratorZone);
				ti.setText(3, muxCriterion);
				ti.setText(4, cycleBound == null ? "" : cycleBound.toString());
			}
		});

		// Duplicate device
		createDuplicateDeviceMenuItem(this.confMenu, this.deviceMainConfTable);

		// Remove device
		createRemoveDeviceMenuItem(this.confMenu, this.deviceMainConfTable);
	}

	/**
	 *  Creates the context menu for struct fields tags of the devices table.
	 *
	 */
	private void createStructFieldsContextMenus() {
        for (int x = 0; x < this.structuredFieldTables.size(); x++) {
			final int tableIndex = x;
			final Table t = this.structuredFieldTables.get(x);
			final Menu base = new Menu(t);
			t.setMenu(base);
			this.baseMenus.add(base);

			createGoToDeviceMenuItem(base, t);

			// Add new device
			createAddNewDeviceMenuItem(base);

			// Apply value to all devices: the value of the column last clicked in this table
			t.addListener(SWT.MouseDown, e -> DeviceInstancesTable.this.lastStructSelected[tableIndex] = columnAt(t, new Point(e.x, e.y),
					DeviceInstancesTable.this.lastStructSelected[tableIndex]));
			final MenuItem mApplyBase = new MenuItem(base, SWT.NONE);
			mApplyBase.setText(Messages.get(Message.APPLY_VALUE_ALL_DEVICES));
			mApplyBase.addListener(SWT.Selection, e -> {
				if (!isDeviceSelected(t)) {
					return;
				}
				// The column used is the last one selected in this particular structured table,
				// tracked per table index.
				final String value = t.getSelection()[0].getText(DeviceInstancesTable.this.lastStructSelected[tableIndex]);
				final String attrName = t.getColumn(DeviceInstancesTable.this.lastStructSelected[tableIndex]).getText();

				// Update visual table values
				for (int row = 0; row < t.getItemCount() - 1; row++) {
					final TableItem ti = t.getItem(row);
					ti.setText(DeviceInstancesTable.this.lastStructSelected[tableIndex], value);
				}

				// Update model
				for (final MutableDeviceInstance dev : DeviceInstancesTable.this.devices) {
                    // The structured field is found by name on each device, so every device must
                    // have a field of that name or the cast fails.
                    final MutableStructuredDeviceField field = (MutableStructuredDeviceField) dev
                            .getField(DeviceInstancesTable.this.structuredFields.get(tableIndex).getName());
					if (!field.getValue(attrName).equals(value)) {
						field.setAttribute(attrName, value);
						DeviceInstancesTable.this.editor.setDirtyFlag();
					}
				}
			});

			// Duplicate device
			createDuplicateDeviceMenuItem(base, t);

			// Remove device
			createRemoveDeviceMenuItem(base, t);
		}
	}

	/**
	 *  Creates the context menu for the event mappings tag of the devices table.
	 *
	 */
	private void createEventMappingsContextMenu() {
		this.eventMenu = new Menu(this.deviceEventsTable);
		this.deviceEventsTable.setMenu(this.eventMenu);

		createGoToDeviceMenuItem(this.eventMenu, this.deviceEventsTable);
		
		// Add new device
		createAddNewDeviceMenuItem(this.eventMenu);

		// Apply the mapping of the event column last clicked
		this.deviceEventsTable.addListener(SWT.MouseDown, e -> DeviceInstancesTable.this.lastEventSelected = columnAt(
				DeviceInstancesTable.this.deviceEventsTable, new Point(e.x, e.y), DeviceInstancesTable.this.lastEventSelected));
		final MenuItem mApplyEvent = new MenuItem(this.eventMenu, SWT.NONE);
		mApplyEvent.setText(Messages.get(Message.APPLY_EVENT_MAPPING_ALL_DEVICES));
		mApplyEvent.addListener(SWT.Selection, e -> {
			if (!isDeviceSelected(DeviceInstancesTable.this.deviceEventsTable)) {
				return;
			}
			final TableItem item = DeviceInstancesTable.this.deviceEventsTable.getSelection()[0];
			// The row index is the device index, the selected row being a device's row.
			final int deviceIndex = DeviceInstancesTable.this.deviceEventsTable.indexOf(item);
			final MutableDeviceInstance device = DeviceInstancesTable.this.devices.get(deviceIndex);
			final MutableEventInstance event = DeviceInstancesTable.this.events.get(DeviceInstancesTable.this.lastEventSelected);
			final MutableEventConfig<?> eventConf = device.getEventMappings().get(event);

			for (final MutableDeviceInstance dev : DeviceInstancesTable.this.devices) {
				// Compared by reference; devices already sharing the same configuration object are
				// not touched.
				if (dev.getEventMappings().get(event) != eventConf) {
					dev.setEventMapping(event, eventConf);
					DeviceInstancesTable.this.editor.setDirtyFlag();
				}
			}

			// Update the visual table
			for (int i = 0; i < DeviceInstancesTable.this.deviceEventsTable.getItemCount() - 1; i++) {
				final TableItem ti = DeviceInstancesTable.this.deviceEventsTable.getItem(i);
				// Copies the displayed text of the chosen event column from the source row to all
				// device rows.
				ti.setText(DeviceInstancesTable.this.lastEventSelected, item.getText(DeviceInstancesTable.this.lastEventSelected));
			}
		});

		// Duplicate device
		createDuplicateDeviceMenuItem(this.eventMenu, this.deviceEventsTable);

		// Remove device
		createRemoveDeviceMenuItem(this.eventMenu, this.deviceEventsTable);
	}

	/**
	 *  Creates the context menu for device fields tag of the devices table.
	 *
	 */
	private void createDeviceFieldsContextMenu() {
		this.fieldMenu = new Menu(this.deviceFieldsTable);
		this.deviceFieldsTable.setMenu(this.fieldMenu);

		createGoToDeviceMenuItem(this.fieldMenu, this.deviceFieldsTable);

		// Add new device
		createAddNewDeviceMenuItem(this.fieldMenu);

		// Apply value to all devices: the value of the field column last clicked
		this.deviceFieldsTable.addListener(SWT.MouseDown, e -> DeviceInstancesTable.this.lastFieldSelected = columnAt(
				DeviceInstancesTable.this.deviceFieldsTable, new Point(e.x, e.y), DeviceInstancesTable.this.lastFieldSelected));
		final MenuItem mApplyField = new MenuItem(this.fieldMenu, SWT.NONE);
		mApplyField.setText(Messages.get(Message.APPLY_VALUE_ALL_DEVICES));
		mApplyField.addListener(SWT.Selection, e -> {
			if (!isDeviceSelected(DeviceInstancesTable.this.deviceFieldsTable)) {
				return;
			}
			String value = DeviceInstancesTable.this.deviceFieldsTable.getSelection()[0].getText(DeviceInstancesTable.this.lastFieldSelected);
			final String fieldName = DeviceInstancesTable.this.deviceFieldsTable.getColumn(DeviceInstancesTable.this.lastFieldSelected).getText();

			// Update visual table values
			for (int i = 0; i < DeviceInstancesTable.this.deviceFieldsTable.getItemCount() - 1; i++) {
				final TableItem ti = DeviceInstancesTable.this.deviceFieldsTable.getItem(i);
				ti.setText(DeviceInstancesTable.this.lastFieldSelected, value);
			}

			// The table shows an absent value as an empty string; it is mapped back to null before
			// it goes into the model.
			if (value.equals("")) {
				value = null;
			}

			// Update model values
			for (final MutableDeviceInstance dev : DeviceInstancesTable.this.devices) {
				// Compares the stored string against the new value, which may be null after the
				// mapping above.
				if (!dev.getField(fieldName).getValueAsString().equals(value)) {
					((MutableFieldInstance) dev.getField(fieldName)).setValue(value);
					DeviceInstancesTable.this.editor.setDirtyFlag();
				}
			}
		});

		// Duplicate device
		createDuplicateDeviceMenuItem(this.fieldMenu, this.deviceFieldsTable);

		// Remove device
		createRemoveDeviceMenuItem(this.fieldMenu, this.deviceFieldsTable);
	}
	
    /**
     * "Go to device" menu item.
     * 
     * @param menu
     * @param table
     */
    private void createGoToDeviceMenuItem(final Menu menu, final Table table) {
    	final MenuItem mDevice = new MenuItem(menu, SWT.NONE);
        mDevice.setText(Messages.get(Message.GO_TO_DEVICE));
        mDevice.addListener(SWT.Selection, e -> {
            if (!isDeviceSelected(table)) {
                return;
            }
            final TableItem item = table.getSelection()[0];
            // Selection row index equals device index.
            final int deviceIndex = table.indexOf(item);
            final MutableDeviceInstance dev = DeviceInstancesTable.this.devices.get(deviceIndex);
            DeviceInstancesTable.this.editor.changeTopForm(InstanceEditorTreeDataType.DEVICE, dev);
        });
    }
    
    /**
     * "Add new device" menu item.
     * 
     * @param menu
     */
    private void createAddNewDeviceMenuItem(final Menu menu) {
        final MenuItem mAdd = new MenuItem(menu, SWT.NONE);

        mAdd.setText(Messages.get(Message.ADD, "new device instance"));
        mAdd.addListener(SWT.Selection, e -> {
            // Create the new device instance
            final MutableDeviceInstance newDev = DeviceInstancesTable.this.editor.cloneDevice(DeviceInstancesTable.this.devices.get(0));
            // null when the name dialog was cancelled or its name refused; addNewDevice ignores it
            if (newDev != null) {
                DeviceInstancesTable.this.editor.clearDevice(newDev);
            }
            addNewDevice(newDev);
        });
    }

    /**
     * "Duplicate device instance" menu item.
     * 
     * @param menu menu
     * @param table table
     */
    private void createDuplicateDeviceMenuItem(final Menu menu, final Table table) {
        final MenuItem mDuplicate = new MenuItem(menu, SWT.NONE);
        mDuplicate.setText(Messages.get(Message.DUPLICATE_DEVICE_INSTANCE));
        mDuplicate.addListener(SWT.Selection, e -> {
            if (!isDeviceSelected(table)) {
                return;
            }
            final TableItem item = table.getSelection()[0];
            final int deviceIndex = table.indexOf(item);
            final MutableDeviceInstance dev = DeviceInstancesTable.this.devices.get(deviceIndex);

            // Create the new device instance
            final MutableDeviceInstance newDev = DeviceInstancesTable.this.editor.cloneDevice(dev);
            addNewDevice(newDev);
        });
    }

    /**
     * Whether the first selected row of a table is a device's row: nothing may be selected, or
     * only the trailing empty row, which holds no device.
     *
     * @param table table
     * @return true if a device is selected
     */
    private boolean isDeviceSelected(final Table table) {
        return table.getSelectionCount() > 0 && table.indexOf(table.getSelection()[0]) < this.devices.size();
    }

    /**
     * The column of a table under a point.
     *
     * @param table table
     * @param point point in the table
     * @param column column returned when the point is on no cell
     * @return column index
     */
    private static int columnAt(final Table table, final Point point, final int column) {
        final TableItem item = table.getItem(point);
        for (int i = 0; item != null && i < table.getColumnCount(); i++) {
            if (item.getBounds(i).contains(point)) {
                return i;
            }
        }
        return column;
    }

	/**
	 * Add a new device instance.
	 *
	 * @param newDevice new device
	 */
    private void addNewDevice(final MutableDeviceInstance newDevice) {
        // A null clone is ignored entirely: no rows change and the editor is not marked dirty.
        if (newDevice != null) {
            // Remove last (empty) table row
            for (final Table t : this.allTables) {
                // The trailing filler row is taken off before adding so the new device row lands
                // directly after the existing devices, keeping row index equal to device index;
                // the filler is appended again afterwards.
                t.remove(t.getItemCount() - 1);
            }

            // Add the new device to the viewers and the model
            for (final TableViewer tv : this.tableViewers) {
                // Every viewer receives the device before it is appended to the devices list, and
                // each adds exactly one row, so all tables grow together.
                tv.add(newDevice);
                tv.reveal(newDevice);
            }
            this.devices.add(newDevice);
            // Activate the dirty flag
            this.editor.setDirtyFlag();

            // Add the empty rows
            for (final Table t : this.allTables) {
                // Restores the single empty filler row that createForm put at the bottom of each
                // table.
                final TableItem ti = new TableItem(t, SWT.NONE);
                ti.setText("");
            }
        }
    }
    
    /**
     * "Remove device instance" menu item.
     * 
     * @param menu menu
     * @param table table
     */
    private void createRemoveDeviceMenuItem(final Menu menu, final Table table) {
    	final MenuItem mRemove = new MenuItem(menu, SWT.NONE);
        mRemove.setText(Messages.get(Message.REMOVE_DEVICE_INSTANCE));
        mRemove.addListener(SWT.Selection, e -> {
            final TableItem[] items = table.getSelection();
            if (items.length == 0) {
                return;
            }

            int totalDevicesSelected = items.length;

            // The last row of every table is an empty filler row with no device; a selection that
            // ends on it counts one device fewer, so selecting all devices plus the filler still
            // triggers the "cannot remove all" error.
            if (items[items.length - 1] == table.getItem(table.getItemCount() - 1)) {
                totalDevicesSelected--;
            }
            if (totalDevicesSelected == DeviceInstancesTable.this.devices.size()) {
                final MessageBox mDialog = new MessageBox(DeviceInstancesTable.this.getShell(), SWT.ICON_ERROR | SWT.OK);
                mDialog.setText(InstanceUtils.FESA_INSTANCE);
                mDialog.setMessage(Messages.get(Message.REMOVE_ALL_DEVICES_ERR_MSG));
                mDialog.open();
            } else {
                // confirmation message to remove devices
                final MessageBox dialog = new MessageBox(DeviceInstancesTable.this.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
                dialog.setText(InstanceUtils.FESA_INSTANCE);
                dialog.setMessage(Messages.get(Message.REMOVE_DEVICES_CONFIRM_MSG));
                if (dialog.open() == SWT.OK) {
                    // Items are processed from the bottom up so that removing a row does not shift
                    // the table index of rows still to be removed; row index equals index in
                    // devices for every non-filler row.
                    ArrayUtils.reverse(items);
                    for (final TableItem item : items) {
                        // The filler row maps to no device and must never be removed or looked up
                        // in the devices list.
                        if (item != table.getItems()[table.getItemCount() - 1]) {
                            final int deviceIndex = table.indexOf(item);
                            final MutableDeviceInstance dev = DeviceInstancesTable.this.devices.get(deviceIndex);
                            // The model and every table row are only dropped when the editor
                            // accepts the removal; a refused device keeps its row in all tables,
                            // so tables and the devices list stay aligned.
                            if (DeviceInstancesTable.this.editor.removeDevice(dev, false)) {
                                // Remove the device from the model
                                DeviceInstancesTable.this.devices.remove(deviceIndex);
                                // Remove the current device from all the tables
                                for (final Table t : DeviceInstancesTable.this.allTables) {
                                    // Each table holds one row per device in the same order, so
                                    // the same index is removed from all of them to keep rows
                                    // lined up across the side-by-side tables.
                                    t.remove(deviceIndex);
                                }
                                // Activate the dirty flag
                                DeviceInstancesTable.this.editor.setDirtyFlag();
                            }
                        }
                    }
                }
            }
        });
    }
}
