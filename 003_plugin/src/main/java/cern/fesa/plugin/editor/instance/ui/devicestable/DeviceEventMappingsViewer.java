package cern.fesa.plugin.editor.instance.ui.devicestable;

import cern.fesa.model.instance.EventConfig;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.plugin.editor.instance.ui.InstanceGraphicalEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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

/**
 * Device content event mappings table viewer. Based on Jface viewer. Responsible for
 * creating columns and setting up columns editor support.
 */
@SuppressWarnings("rawtypes")
public class DeviceEventMappingsViewer extends TableViewer {

    /** Associated fesa editor */
    private InstanceGraphicalEditor editor;
    /** Mutable event instances in edited class.*/
    private List<MutableEventInstance> events;

    /**
     * Constructor.
     * @param parent Composite.
     * @param style Int
     * @param editor InstanceGraphicalEditor.
     * @param events List.
     */
    public DeviceEventMappingsViewer(final Composite parent, final int style, final InstanceGraphicalEditor editor, final List<MutableEventInstance> events) {
        super(parent, style);
        this.editor = editor;
        this.events = events;

        setupTable();
        createColumns();

        setContentProvider(new DeviceContentProvider());
    }

    /**
     * Set up table data.
     */
    private void setupTable() {
        Table table = this.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    /**
     * Generate columns for table. Based on events types in edited FESA class.
     */
    private void createColumns() {
        // One column per event, titled with the event name. The label shows the event's
        // unused-config name when the device has no mapping for it.
        for (MutableEventInstance event : events) {
            TableViewerColumn column = createTableViewerColumn(event.getName());
            column.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(final Object element) {
                    MutableDeviceInstance device = (MutableDeviceInstance) element;
                    EventConfig<?> eventConfig = device.getEventMappings().get(event);
                    return eventConfig == null ? event.getUnusedEventConfigName() : eventConfig.getName();
                }
            });
            column.setEditingSupport(new OptionEditingSupport(this, event));
        }
    }

    /**
     * Create table viewer column.
     * @param header String.
     * @return TableViewerColumn.
     */
    private TableViewerColumn createTableViewerColumn(final String header) {
        TableViewerColumn column = new TableViewerColumn(this, SWT.LEFT);
        column.getColumn().setText(header);
        column.getColumn().setResizable(true);
        column.getColumn().setMoveable(true);
        return column;
    }

    /**
     * Class responsible for editing options.
     */
    private class OptionEditingSupport extends EditingSupport {

        /** Combo box cell editor type. */
        private ComboBoxCellEditor cellEditor;
        /** Mutable event instance. */
        private MutableEventInstance eventInstance;

        /**
         * Constructor.
         * @param viewer ColumnView.
         * @param eventInstance MutableEventInstance.
         */
        public OptionEditingSupport(final ColumnViewer viewer, final MutableEventInstance eventInstance) {
            super(viewer);
            this.eventInstance = eventInstance;
            // Item 0 is always the unused-config name, and the event's configs follow in list
            // order. So index 0 stands for "no mapping", and a config at list position i appears
            // at index i+1.
            List<? extends EventConfig<?>> eventConfigs = eventInstance.getEventConfigs();
            List<String> eventConfigNames = new ArrayList<>();
            eventConfigNames.add(eventInstance.getUnusedEventConfigName());
            eventConfigNames.addAll(eventConfigs.stream().map(EventConfig::getName).collect(Collectors.toList()));
            this.cellEditor = new ComboBoxCellEditor(((TableViewer) viewer).getTable(), eventConfigNames.toArray(new String[eventConfigNames.size()]));
        }

        @Override
        protected CellEditor getCellEditor(final Object element) {
            return cellEditor;
        }

        @Override
        protected boolean canEdit(final Object element) {
            return true;
        }

        @Override
        protected Object getValue(final Object element) {
            MutableDeviceInstance device = (MutableDeviceInstance) element;
            EventConfig<?> eventConfig = device.getEventMappings().get(eventInstance);
            // A missing mapping selects index 0, the unused entry.
            if (eventConfig == null) {
                return 0;
            }
            return ArrayUtils.indexOf(cellEditor.getItems(), eventConfig.getName());
        }

        @Override
        protected void setValue(final Object element, final Object value) {
            int val = (Integer) value;
            MutableDeviceInstance device = (MutableDeviceInstance) element;
            MutableEventConfig<?> eventConfig = device.getEventMappings().get(eventInstance);

            // Index 0 clears an existing mapping. A positive index sets the mapping only when it
            // differs from the current config name, so choosing the same entry again leaves the
            // editor clean. -1 (typed text that names no entry) changes nothing.
            if (val == 0 && eventConfig != null) {
                device.setEventMapping(eventInstance, null);
                getViewer().update(element, null);
                editor.setDirtyFlag();
            } else if (val > 0 && (eventConfig == null || !eventConfig.getName().equals(cellEditor.getItems()[val]))) {
                //noinspection unchecked
                device.setEventMapping(eventInstance, eventInstance.getEventConfig(cellEditor.getItems()[val]));
                getViewer().update(element, null);
                editor.setDirtyFlag();
            }
        }
    }
}
