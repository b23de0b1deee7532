/*
 * Shows devices as table rows with one editable text column per device field in the given list;
 * each cell shows and edits the field of the same name on that row's device. The constructor sets
 * up the table, then builds the columns, then sets the content provider. The list is read only
 * once, while the columns are built, so later changes to it add no columns. Edits write straight
 * into the device's field and mark the shared editor dirty.
 */
package cern.fesa.plugin.editor.instance.ui.devicestable;

import cern.fesa.model.instance.mutable.MutableDeviceFieldInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableFieldInstance;
import cern.fesa.plugin.editor.instance.ui.InstanceGraphicalEditor;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class DeviceFieldsViewer extends TableViewer {

	/** editor */
	private InstanceGraphicalEditor editor;

	/** list of device fields */
	private List<MutableDeviceFieldInstance> fields;

	/**
	 * Create the viewer. 
	 * 
	 * @param parent parent element
	 * @param style table style
	 * @param editor super-ordinate editor
	 * @param fields device field list
	 */
	public DeviceFieldsViewer(Composite parent, int style, InstanceGraphicalEditor editor, List<MutableDeviceFieldInstance> fields) {
		super(parent, style);
		this.editor = editor;
		this.fields = fields;

		setupTable();
		createColumns();

		// The IContentProvider should be able to handle model elements, so job is done!
		setContentProvider(new DeviceContentProvider());				
	}

	/**
	 * Setup the table
	 */
	private void setupTable() {
		Table table = getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/* ---------------------------------------------------------------------------------------- */
	/* ---------------------------------------------------------------------------------------- */

	/**
	 * Creates needed columns depending on the list of fields
	 */
	private void createColumns() {
		
		// Each loop pass has its own effectively final field variable, so each anonymous label
		// provider keeps the name of its own column's field.
		for (MutableDeviceFieldInstance field : fields) {
			TableViewerColumn column = createTableViewerColumn(field.getName());
			column.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					return ((MutableDeviceInstance)element).getField(field.getName()).getValueAsString();
				}
			});
			// Each column gets its own editing support and so its own text cell editor bound to
			// this table.
			column.setEditingSupport(new OptionEditingSupport(this, field.getName()));
		}
	}

	/**
	 * Create a new table column
	 * 
	 * @param header header name
	 * @return TableViewerColumn
	 */
	private TableViewerColumn createTableViewerColumn(String header) {
		final TableViewerColumn column = new TableViewerColumn(this, SWT.LEFT);
		column.getColumn().setText(header);
		column.getColumn().setResizable(true);
		column.getColumn().setMoveable(true);
		return column;
	}

	/* ---------------------------------------------------------------------------------------- */
	/* ---------------------------------------------------------------------------------------- */

	private class OptionEditingSupport extends EditingSupport {
		
		/**
		 * One cell editor, shared by all rows of this column.
		 */
		private TextCellEditor cellEditor;
		private String fieldName;
		
		public OptionEditingSupport(ColumnViewer viewer, String fieldName) {
			super(viewer);
			this.fieldName = fieldName;							
			cellEditor = new TextCellEditor(((TableViewer) viewer).getTable());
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
			String value = ((MutableDeviceInstance) element).getField(fieldName).getValueAsString();
			// Null becomes an empty string because the text cell editor works with String values.
			return value == null ? "" : value;
		}

		@Override
		protected void setValue(Object element, Object value) {
			MutableDeviceInstance device = (MutableDeviceInstance)element;
			MutableFieldInstance field = device.getField(fieldName);
			String fieldValue = (String)value;
			// Null counts as an empty string, matching getValue, so opening and leaving a cell on
			// an unset field changes nothing: current null and entered "" give equal strings, and
			// the dirty flag is not raised.
			String currentValue = field.getValueAsString() == null ? "" : field.getValueAsString();
			
			if (!currentValue.equals(fieldValue)) {
				// An empty entry clears the field to null instead of storing an empty string.
				if (fieldValue.equals("")) field.setValue(null);
				else field.setValue(fieldValue);
				// A null property list refreshes every column label of the row.
				getViewer().update(element, null);
				// Change was made, notify the Editor for the asterisk-marker
				editor.setDirtyFlag();
			}
		}
	}
	
}
