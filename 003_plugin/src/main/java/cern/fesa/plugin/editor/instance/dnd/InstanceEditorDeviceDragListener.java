package cern.fesa.plugin.editor.instance.dnd;

import cern.fesa.plugin.editor.instance.InstanceEditorTreeData;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeDataType;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

/**
 * Drag side of the reordering of devices in the instance editor's tree: only an ordinary device is
 * dragged, and the dragged data is its name, which the drop listener looks up in the target's class.
 */
public class InstanceEditorDeviceDragListener extends DragSourceAdapter {

	private final TreeViewer viewer;

	/**
	 * @param viewer the tree viewer the devices are dragged from
	 */
	public InstanceEditorDeviceDragListener(TreeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		// Only the first selected node counts; with a multiple selection, only its first element
		// is dragged.
		InstanceEditorTreeData node = (InstanceEditorTreeData) viewer.getStructuredSelection().getFirstElement();
		// Cancels the drag for an empty selection or for any other kind of node, including groups
		// and the global device.
		event.doit = node != null && node.getType() == InstanceEditorTreeDataType.DEVICE;
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		// Called only after dragStart allowed the drag, so this is a device node, and its text is
		// the device name.
		event.data = ((InstanceEditorTreeData) viewer.getStructuredSelection().getFirstElement()).getText();
	}
}
