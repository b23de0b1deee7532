/*
 * A JFace table viewer listing device instances in five editable columns: timing domain,
 * accelerator, accelerator zone, main mux criterion and cycle bound. Each column pairs a label
 * provider that reads one device property with an EditingSupport whose combo-box cell editor works
 * with item indexes. getValue maps the current text to an index, and setValue maps the chosen
 * index back to text and writes it into the device. Timing domain, accelerator and zone form a
 * chain: a new timing domain resets accelerator and zone to the first entries from the shared
 * DeviceConfigurationManager, and a new accelerator resets the zone. Every accepted change
 * refreshes the row and marks the editor dirty.
 */
package cern.fesa.plugin.editor.instance.ui.devicestable;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.plugin.editor.instance.ui.DeviceInformationSection;
import cern.fesa.plugin.editor.instance.ui.InstanceGraphicalEditor;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class DeviceConfigurationViewer extends TableViewer {

    /**
     * Looked up once when the class loads and shared by every viewer and editing support,
     * including for the dependent accelerator and zone lists.
     */
    private static DeviceConfigurationManager DEV_CONF_MANAGER = ServiceLocator
            .getService(DeviceConfigurationManager.class);
    private InstanceGraphicalEditor editor;
    /**
     * Items of the timing-domain combo. The array is kept as given, and may be null.
     */
    private String[] timingDomainValues;

    public DeviceConfigurationViewer(Composite parent, int style, InstanceGraphicalEditor editor, String[] timingDomainValues) {
        super(parent, style);
        this.editor = editor;
        this.timingDomainValues = timingDomainValues;
        
        // The table is set up before the columns are added to it. The content provider is set
        // last.
        setupTable();
        createColumns();

       //Create a content provider for the DeviceEntries
        setContentProvider(new DeviceContentProvider());
    }
    
    private void setupTable() {
        Table table = this.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    private void createColumns() {
        // columns
        String[] titles = { Messages.get(Message.TIMING_DOMAIN), Messages.get(Message.ACCELERATOR),
                Messages.get(Message.ACCELERATOR_ZONE), Messages.get(Message.MAIN_MUX_CRITERION),
                Messages.get(Message.CYCLE_BOUND) };

        // timing domain
        TableViewerColumn column = createTableViewerColumn(titles[0]);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof MutableDeviceInstance) {
                    MutableDeviceInstance device = (MutableDeviceInstance) element;
                    // Elements that are not devices fall back to ColumnLabelProvider's default
                    // text, here and in the other columns.
                    return device.getTimingDomain().getValue();
                }
                return super.getText(element);
            }
        });
        column.setEditingSupport(new TimingDomainEditing(this));

        // accelerator
        column = createTableViewerColumn(titles[1]);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof MutableDeviceInstance) {
                    MutableDeviceInstance device = (MutableDeviceInstance) element;
                    return device.getAccelerator().getValue();
                }
                return super.getText(element);
            }
        });
        column.setEditingSupport(new AcceleratorEditing(this));

        // accelerator zone
        column = createTableViewerColumn(titles[2]);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof MutableDeviceInstance) {
                    MutableDeviceInstance device = (MutableDeviceInstance) element;
                    return device.getAcceleratorZone().getValue();
                }
                return super.getText(element);
            }
        });
        column.setEditingSupport(new AcceleratorZoneEditing(this));

        // mux criterion
        column = createTableViewerColumn(titles[3]);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof MutableDeviceInstance) {
                    MutableDeviceInstance device = (MutableDeviceInstance) element;
                    return device.getMuxCriterion().getValue();
                }
                return super.getText(element);
            }
        });
        column.setEditingSupport(new MuxCriterionEditing(this));

        // cyclebound
        column = createTableViewerColumn(titles[4]);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof MutableDeviceInstance) {
                    MutableDeviceInstance device = (MutableDeviceInstance) element;
                    // A null cycle bound shows as an empty cell. Otherwise String.valueOf gives
                    // "true" or "false".
                    if (device.getCycleBound() != null) {
                        return String.valueOf(device.getCycleBound());
                    } else {
                        return "";
                    }
                }
                return super.getText(element);
            }
        });
        column.setEditingSupport(new CycleBoundEditing(this));
    }

    /**
     * Creates table viewer column
     * @param header column header
     * @return created table viewer column
     */
    private TableViewerColumn createTableViewerColumn(String header) {
        TableViewerColumn column = new TableViewerColumn(this, SWT.LEFT);
        column.getColumn().setText(header);
        column.getColumn().setResizable(true);
        // Columns can be resized and reordered by the user. The editing supports are bound to the
        // columns, so reordering does not change which property a cell edits.
        column.getColumn().setMoveable(true);
        return column;
    }

    /**
     * Timing domain cell editor editing support implementation
     */
    private class TimingDomainEditing extends EditingSupport {

        private ComboBoxCellEditor cellEditor;

        public TimingDomainEditing(ColumnViewer viewer) {
            super(viewer);
            // With no values, cellEditor stays null and getCellEditor returns null for every row.
            if (timingDomainValues != null) {
                this.cellEditor = new ComboBoxCellEditor(((TableViewer) viewer).getTable(),
                        timingDomainValues);
            }
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            return cellEditor;
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        protected Object getValue(Object element) {
            // Returns the position of the device's timing domain in the combo items, or -1 if it
            // is not among them. For example, items {"A","B"} and value "B" give 1.
            return ArrayUtils.indexOf(cellEditor.getItems(), ((MutableDeviceInstance) element)
                    .getTimingDomain().getValue());
        }

        @Override
        protected void setValue(Object element, Object value) {
            // -1 means the combo has no selected item, so nothing is changed or marked dirty. The
            // same guard opens every setValue below.
            if ((Integer) value == -1) {
                return;
            }
            MutableDeviceInstance device = (MutableDeviceInstance) element;
            String timingDomain = cellEditor.getItems()[(Integer) value];
            // Only a different value is written. Picking the current domain again leaves
            // accelerator, zone and the dirty flag untouched.
            if (!device.getTimingDomain().getValue().equals(timingDomain)) {
                device.getTimingDomain().setValue(timingDomain);

                // set first accelerator and accelerator zone
                String firstAccelerator = DEV_CONF_MANAGER.getAccelerators(timingDomain).first();
                device.getAccelerator().setValue(firstAccelerator);
                String firstAcceleratorZone = DEV_CONF_MANAGER.getAcceleratorZones(
                        firstAccelerator).first();
                device.getAcceleratorZone().setValue(firstAcceleratorZone);
                // Null properties refresh the whole row, so the reset accelerator and zone cells
                // show their new values too.
                getViewer().update(element, null);
                editor.setDirtyFlag();
            }
        }
    }

    /**
     * Accelerator cell editor editing support implementation
     */
    private class AcceleratorEditing extends EditingSupport {

        private Table table;
        /**
         * Replaced by a fresh combo each time getCellEditor runs. getValue and setValue read this
         * latest instance, so they depend on getCellEditor having been called for the same element
         * first.
         */
        private ComboBoxCellEditor cellEditor;

        public AcceleratorEditing(ColumnViewer viewer) {
            super(viewer);
            this.table = ((TableViewer) viewer).getTable();
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            MutableDeviceInstance device = (MutableDeviceInstance) element;
            // Items come from the device's current timing domain, so each row can offer a
            // different list. The list is rebuilt on every activation to follow timing-domain
            // changes.
            Set<String> accelerators = DEV_CONF_MANAGER.getAccelerators(device.getTimingDomain()
                    .getValue());
            cellEditor = new ComboBoxCellEditor(table, accelerators.toArray(new String[accelerators
                    .size()]));
            return cellEditor;
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        protected Object getValue(Object element) {
            return ArrayUtils.indexOf(cellEditor.getItems(), ((MutableDeviceInstance) element)
                    .getAccelerator().getValue());
        }

        @Override
        protected void setValue(Object element, Object value) {
            if ((Integer) value == -1) {
                return;
            }
            MutableDeviceInstance device = (MutableDeviceInstance) element;
            String accelerator = cellEditor.getItems()[(Integer) value];
            // A new accelerator resets the zone to the first zone of that accelerator. The timing
            // domain is not touched.
            if (!device.getAccelerator().getValue().equals(accelerator)) {
                device.getAccelerator().setValue(accelerator);
                String firstAcceleratorZone = DEV_CONF_MANAGER.getAcceleratorZones(accelerator)
                        .first();
                device.getAcceleratorZone().setValue(firstAcceleratorZone);
                getViewer().update(element, null);
                editor.setDirtyFlag();
            }
        }
    }

    /**
     * Accelerator zone cell editor editing support implementation
     */
    private class AcceleratorZoneEditing extends EditingSupport {

        private Table table;
        private ComboBoxCellEditor cellEditor;

        public AcceleratorZoneEditing(ColumnViewer viewer) {
            super(viewer);
            this.table = ((TableViewer) viewer).getTable();
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            MutableDeviceInstance device = (MutableDeviceInstance) element;
            // Zones are listed for the device's current accelerator, so the choice always stays
            // within that accelerator.
            Set<String> acceleratorZones = DEV_CONF_MANAGER.getAcceleratorZones(device
                    .getAccelerator().getValue());
            cellEditor = new ComboBoxCellEditor(table, acceleratorZones
                    .toArray(new String[acceleratorZones.size()]));
            return cellEditor;
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        protected Object getValue(Object element) {
            return ArrayUtils.indexOf(cellEditor.getItems(), ((MutableDeviceInstance) element)
                    .getAcceleratorZone().getValue());
        }

        @Override
        protected void setValue(Object element, Object value) {
            if ((Integer) value == -1) {
                return;
            }
            MutableDeviceInstance device = (MutableDeviceInstance) element;
            String acceleratorZone = cellEditor.getItems()[(Integer) value];
            // The zone is the last link of the chain, so a change here resets no other column.
            if (!device.getAcceleratorZone().getValue().equals(acceleratorZone)) {
                device.getAcceleratorZone().setValue(acceleratorZone);
                getViewer().update(element, null);
                editor.setDirtyFlag();
            }
        }
    }

    /**
     * Main multiplexing criterion cell editor editing support implementation
     */
    private class MuxCriterionEditing extends EditingSupport {

        private ComboBoxCellEditor cellEditor;

        public MuxCriterionEditing(ColumnViewer viewer) {
            super(viewer);
            // One fixed list shared with DeviceInformationSection gives every row the same
            // choices.
            this.cellEditor = new ComboBoxCellEditor(((TableViewer) viewer).getTable(),
                    DeviceInformationSection.MUX_CRITERION_VALUES);
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            return cellEditor;
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        protected Object getValue(Object element) {
            return ArrayUtils.indexOf(cellEditor.getItems(), ((MutableDeviceInstance) element)
                    .getMuxCriterion().getValue());
        }

        @Override
        protected void setValue(Object element, Object value) {
            if ((Integer) value == -1) {
                return;
            }
            MutableDeviceInstance device = (MutableDeviceInstance) element;
            String muxCriterion = cellEditor.getItems()[(Integer) value];
            // The cycle-bound column reads the mux criterion in canEdit, so this change decides
            // whether cycle bound can be edited next time.
            if (!device.getMuxCriterion().getValue().equals(muxCriterion)) {
                device.getMuxCriterion().setValue(muxCriterion);
                getViewer().update(element, null);
                editor.setDirtyFlag();
            }
        }
    }

    /**
     * Cycle bound cell editor editing support implementation
     */
    private class CycleBoundEditing extends EditingSupport {

        private ComboBoxCellEditor cellEditor;

        public CycleBoundEditing(ColumnViewer viewer) {
            super(viewer);
            // Index 0 stands for true and index 1 for false.
            this.cellEditor = new ComboBoxCellEditor(((TableViewer) viewer).getTable(),
                    new String[] { "true", "false" });
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            return cellEditor;
        }

        @Override
        protected boolean canEdit(Object element) {
            MutableDeviceInstance device = ((MutableDeviceInstance) element);
            // Editable only when a cycle bound is set and the mux criterion is exactly "NONE". For
            // example, mux "NONE" with cycle bound false is editable, while a null cycle bound
            // never is.
            if (device.getCycleBound() != null && device.getMuxCriterion().getValue().equals("NONE")) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected Object getValue(Object element) {
            MutableDeviceInstance device = ((MutableDeviceInstance) element);
            // The text "true" maps to 0 and "false" maps to 1.
            return ArrayUtils.indexOf(cellEditor.getItems(), String.valueOf(device.getCycleBound()));
        }

        @Override
        protected void setValue(Object element, Object value) {
            if ((Integer) value == -1) {
                return;
            }
            MutableDeviceInstance device = ((MutableDeviceInstance) element);
            // The chosen item text is turned back into a Boolean. Index 1 gives "false", which
            // becomes FALSE.
            Boolean cycleBound = Boolean.valueOf(cellEditor.getItems()[(Integer) value]);
            // The device is written and marked dirty only when the choice differs from the stored
            // value.
            if (device.getCycleBound() != cycleBound) {
                device.setCycleBound(cycleBound);
                getViewer().update(element, null);
                editor.setDirtyFlag();
            }
        }
    }
}
