/*
 * Handles drag-and-drop reordering of device instances inside the instance editor tree. A drop
 * counts only when it lands before or after a device row. The dragged data is read as a device
 * name and looked up among the target device's sibling devices in the same class instance. The
 * class instance then moves that device to the target's index. Afterwards the tree is refreshed
 * and expanded, and the editor is marked dirty. All the work is done in drop; performDrop always
 * reports false and validateDrop accepts every target.
 */
package cern.fesa.plugin.editor.instance.dnd;

import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeData;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeDataType;
import cern.fesa.plugin.editor.instance.ui.InstanceGraphicalEditor;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

public class InstanceEditorDeviceDropListener extends ViewerDropAdapter {
    private final TreeViewer viewer;
    private final InstanceGraphicalEditor editor;

    /**
     * @param viewer the tree viewer receiving the drop
     * @param editor the editor to mark dirty after a move
     */
    public InstanceEditorDeviceDropListener(TreeViewer viewer, InstanceGraphicalEditor editor) {
        super(viewer);
        this.viewer = viewer;
        this.editor = editor;
    }

    /**
     * Overrides drop itself, so the move happens here rather than through performDrop.
     */
    @Override
    public void drop(DropTargetEvent event) {
        int dropLocation = determineLocation(event);
        if (dropLocation == ViewerDropAdapter.LOCATION_NONE || dropLocation == ViewerDropAdapter.LOCATION_ON) {
            // Only dropping before or after a device is allowed
            return;
        }
        // The drag source is expected to put the device name, as a String, into event.data; any
        // other type fails this cast.
        String sourceDeviceName = (String) event.data;
        InstanceEditorTreeData dropTarget = (InstanceEditorTreeData) determineTarget(event);

        // Dropping a device next to itself, judged by equal names, or onto any non-device row
        // changes nothing.
        if (dropTarget.getType() == InstanceEditorTreeDataType.DEVICE && !sourceDeviceName.equals(dropTarget.getText())) {
            MutableDeviceInstance targetDevice = (MutableDeviceInstance) dropTarget.getObject();
            // This is inside the same class
            MutableFesaClassInstance targetClassInstance = targetDevice.getFesaClassInstance();

            List<? extends DeviceInstance> targetClassDevices = targetClassInstance.getDeviceInstances();
            MutableDeviceInstance sourceDevice = null;
            Integer targetIndex = null;
            Integer sourceIndex = null;

            // Look for source device, target device and their respective indexes
            for (int i = 0; (sourceDevice == null || targetIndex == null) && i < targetClassDevices.size(); i++) {
                DeviceInstance device = targetClassDevices.get(i);
                if (device == dropTarget.getObject()) {
                    targetIndex = i;
                } else if (device.getName().equals(sourceDeviceName)) {
                    sourceDevice = (MutableDeviceInstance) device;
                    sourceIndex = i;
                }
            }

            // Returns silently when the dragged device is not among this class's devices, so no
            // cross-class move happens.
            if (sourceDevice == null || targetIndex == null || sourceIndex == null) {
                // Something went wrong we can quit
                return;
            }

            // The index is taken from the list before the move. For example, in [A, B, C],
            // dragging A after C gives targetIndex 2, which becomes 3; how the source's old slot
            // affects the final position is decided by setDevicePosition.
            if (dropLocation == ViewerDropAdapter.LOCATION_AFTER) {
                targetIndex++;
            }

            // Place the device in the target position
            targetClassInstance.setDevicePosition(sourceDevice, targetIndex);

            // The tree is refreshed and then expanded again, so the reordered devices stay
            // visible.
            viewer.refresh();
            viewer.expandAll();
            editor.setDirtyFlag();
        }
    }

    /**
     * Returning false keeps the adapter's default path inert, because drop already did the work.
     */
    @Override
    public boolean performDrop(Object data) {
        return false;
    }

    @Override
    public boolean validateDrop(Object target, int operation, TransferData transferType) {
        // Every target is accepted here; the before/after-device restriction is enforced only in
        // drop.
        return true;
    }

}
