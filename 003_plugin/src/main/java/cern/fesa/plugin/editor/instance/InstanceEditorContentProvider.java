package cern.fesa.plugin.editor.instance;

import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.mutable.MutableInstantiationUnit;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content of the instance editor's tree, built from the instantiation unit given as input: the unit,
 * under it one node per class, and under each class its events, its global device and its devices
 * (in that order), the events and devices each under a group node.
 */
public class InstanceEditorContentProvider implements ITreeContentProvider {

	/**
	 * Returns the node of the instantiation unit.
	 */
	@Override
	public Object[] getElements(Object input) {
		// The tree has exactly one root. The input must be the instantiation unit, because the
		// INSTANCE case below casts the root's object to it.
		return new Object[] { new InstanceEditorTreeData(InstanceEditorTreeDataType.INSTANCE, input) };
	}

	/**
	 * Returns the nodes under a node, made anew from the model on each call.
	 */
	@Override
	public Object[] getChildren(Object parent) {
		// Every element of this tree is an InstanceEditorTreeData, so any other object fails this
		// cast.
		InstanceEditorTreeData node = (InstanceEditorTreeData) parent;
		switch (node.getType()) {
			case INSTANCE:
				return nodes(InstanceEditorTreeDataType.CLASS, ((MutableInstantiationUnit) node.getObject()).getFesaClassInstances());
			case CLASS:
				MutableFesaClassInstance classInstance = (MutableFesaClassInstance) node.getObject();
				return new Object[] { new InstanceEditorTreeData(InstanceEditorTreeDataType.EVENTS, classInstance.getEventInstances()),
						new InstanceEditorTreeData(InstanceEditorTreeDataType.GLOBAL_DEVICE, classInstance.getGlobalDeviceInstance()),
						new InstanceEditorTreeData(InstanceEditorTreeDataType.DEVICES, classInstance.getDeviceInstances()) };
			case EVENTS:
				return nodes(InstanceEditorTreeDataType.EVENT, (List<?>) node.getObject());
			case DEVICES:
				return nodes(InstanceEditorTreeDataType.DEVICE, (List<?>) node.getObject());
			// Single events, the global device and single devices are leaves.
			default:
				return new Object[0];
		}
	}

	/**
	 * Not known: nodes do not hold their parent.
	 */
	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Builds the whole child array only to count it. An empty events or devices list makes its
		// group a leaf, but the group is still shown.
		return getChildren(element).length > 0;
	}

	/**
	 * Keeps the list order, so the tree shows events and devices in the model's order.
	 */
	private static Object[] nodes(InstanceEditorTreeDataType type, List<?> objects) {
		return objects.stream().map(o -> new InstanceEditorTreeData(type, o)).toArray();
	}
}
