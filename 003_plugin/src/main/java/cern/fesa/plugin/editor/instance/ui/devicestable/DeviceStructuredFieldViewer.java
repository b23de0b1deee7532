/*
 * Shows devices as table rows with one editable text column per attribute of a single structured
 * field; each cell reads and writes that attribute in the row device's own field. The structured
 * field passed in is used as a template: its attribute list fixes the columns when the viewer is
 * built, and its name is used to look up the matching field on each device. The constructor sets
 * up the table, then creates the columns, then sets the content provider. An accepted edit updates
 * the attribute, refreshes the row and marks the shared editor dirty.
 */
package cern.fesa.plugin.editor.instance.ui.devicestable;

import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableStructuredDeviceField;
import cern.fesa.plugin.editor.instance.ui.InstanceGraphicalEditor;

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

public class DeviceStructuredFieldViewer extends TableViewer {

	/** editor */
	private InstanceGraphicalEditor editor;

	/** structured device field */
	private MutableStructuredDeviceField structuredField;

	/**
	 * Create the viewer. 
	 * 
	 * @param parent parent element
	 * @param style table style
	 * @param editor super-ordinate editor
	 * @param structuredField structured device field
	 */
	public DeviceStructuredFieldViewer(Composite parent, int style, 
			InstanceGraphicalEditor editor, MutableStructuredDeviceField structuredField) {
		super(parent, style);
		this.editor = editor;
		this.structuredField = structuredField;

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
	 * Creates needed columns depending on the structure field attributes
	 */
	private void createColumns() {
		// Attributes are read once here, so the columns follow the template's attribute list as it
		// was at construction time.
		for (final String attribute : structuredField.getAttributes()) {
			TableViewerColumn column = createTableViewerColumn(attribute);
			column.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					MutableDeviceInstance device = (MutableDeviceInstance)element;
					// The device's field is looked up by the template's name and cast, so every
					// row device must hold a structured field under that name.
					MutableStructuredDeviceField field = (MutableStructuredDeviceField)device.getField(structuredField.getName());
					return field.getValue(attribute);
				}
			});
			// Each attribute column gets its own editing support and text cell editor.
			column.setEditingSupport(new OptionEditingSupport(this, attribute));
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

		private TextCellEditor cellEditor;
		/**
		 * Attribute this column edits; the same string is the column header.
		 */
		private String attribute;

		public OptionEditingSupport(ColumnViewer viewer, String attribute) {
			super(viewer);
			this.attribute = attribute;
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
			MutableDeviceInstance device = (MutableDeviceInstance)element;
			// Fetched fresh on each call, not cached, so the value always comes from the row being
			// edited.
			MutableStructuredDeviceField field = (MutableStructuredDeviceField)device.getField(structuredField.getName());
			return field.getValue(attribute);
		}

		@Override
		protected void setValue(Object element, Object value) {
			String sValue = (String)value;
			MutableDeviceInstance device = (MutableDeviceInstance)element;
			MutableStructuredDeviceField structField = (MutableStructuredDeviceField)device.getField(structuredField.getName());

			// Only a differing value is written, so confirming an unchanged cell leaves the editor
			// clean.
			if (!structField.getValue(attribute).equals(sValue)) {
				structField.setAttribute(attribute, sValue);
				// A null property list refreshes every column of the row.
				getViewer().update(element, null);				
				// Change was made, notify the Editor for the asterisk-marker
				editor.setDirtyFlag();
			}
		}
	}

}
