package cern.fesa.plugin.editor.instance.ui.devicestable;

import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.util.InstanceUtils;
import cern.fesa.plugin.editor.instance.ui.InstanceGraphicalEditor;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Single-column table listing device names; renaming a device also renames its entry in the
 * editor's device tree.
 */
public class DeviceNameViewer extends TableViewer {

    /** editor */
	private InstanceGraphicalEditor editor;

	/**
	 * Create the viewer. 
	 * 
	 * @param parent parent element
	 * @param style table style
	 * @param editor super-ordinate editor
	 */
	public DeviceNameViewer(Composite parent, int style, InstanceGraphicalEditor editor) {
		super(parent, style);
		this.editor = editor;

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
	 * Creates table with column NAME
	 */
	private void createColumns() {
		// Only one column exists, so titles[0] is the only title.
		final String [] titles = {Messages.get(Message.NAME)};
		
		TableViewerColumn column = createTableViewerColumn(titles[0]);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((MutableDeviceInstance)element).getName();
			}
		});
		column.setEditingSupport(new OptionEditingSupport(this));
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
		
		public OptionEditingSupport(ColumnViewer viewer) {
			super(viewer);
			// The text editor is bound to this viewer's table, so the viewer must be a
			// TableViewer.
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
			return  ((MutableDeviceInstance) element).getName();			
		}

		@Override
		protected void setValue(Object element, Object value) {		
			// The row is refreshed only when the rename was accepted; a rejected name leaves the
			// cell showing the old name.
			if (updateDeviceName((MutableDeviceInstance) element, (String)value)) {
				// Force TableViewer update
				getViewer().update(element, null);				
			}
		}
		
		/**
		 * Update device name
		 * 
		 * @param device device to rename
		 * @param name new device name
		 * @return true if a change was made, false otherwise
		 */
		private boolean updateDeviceName(MutableDeviceInstance device, String name) {			
			// Avoid that device name is set to empty string
			// Do not make operation, if new name equals old one
			if (name.equals("") || device.getName().equals(name)) {
				// An empty name or an unchanged name is ignored quietly, with no dialog and no
				// dirty flag.
				return false;
			}
			// if already a device exists with the new name, show an error dialog
			
			if (InstanceUtils.getDeviceFromClass(
					device.getFesaClassInstance(), name) == null) {
				// 1. Update deviceTree
				TreeItem ti = editor.getDeviceTreeItem(device);
				// The tree item is renamed before the device itself. The tree lookup uses the
				// device object, so the device must already have an item in the tree.
				ti.setText(name);
				// 2. Update the device itself
				device.setName(name);
				// Notify the Editor for the asterisk-marker
				editor.setDirtyFlag();
				return true;
			} else {
				// The name is taken by another device of the same class, so an error is shown and
				// neither the device nor the tree changes.
				MessageBox mDialog = new MessageBox(getTable().getShell(), SWT.ICON_ERROR | SWT.OK);       
				mDialog.setText(InstanceUtils.FESA_INSTANCE);   
				mDialog.setMessage("The new device name has to be unique");
				mDialog.open();
			}
			return false;
		}
	}
	
}
