package cern.fesa.plugin.editor.instance;

import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.EventInstance;
import cern.fesa.model.instance.FesaClassInstance;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.Objects;

/**
 * A node of the instance editor's tree: the model object it shows and its kind. The unit, a class,
 * an event or a device is the object itself; the events and devices groups hold the list of their
 * class.
 */
public class InstanceEditorTreeData {

	private final InstanceEditorTreeDataType type;

	private final Object object;

	/**
	 * Creates the node of the given kind for the model object.
	 */
	public InstanceEditorTreeData(InstanceEditorTreeDataType type, Object object) {
		this.type = type;
		this.object = object;
	}

	/**
	 * Returns the model object of the node.
	 */
	public Object getObject() {
		return object;
	}

	/**
	 * Returns the kind of the node.
	 */
	public InstanceEditorTreeDataType getType() {
		return type;
	}

	/**
	 * Returns the label of the node, read from the model each time: the name of a class, an event or
	 * a device, the name tagged as global for the global device, a fixed text for the others.
	 */
	public String getText() {
		switch (type) {
			case INSTANCE:
				return Messages.get(Message.INSTANCE);
			case CLASS:
				return ((FesaClassInstance) object).getName();
			case EVENTS:
				return Messages.get(Message.EVENTS);
			case EVENT:
				return ((EventInstance) object).getName();
			case GLOBAL_DEVICE:
				return Messages.get(Message.TREE_GLOBAL_DEVICE_TAG, ((DeviceInstance) object).getName());
			case DEVICES:
				return Messages.get(Message.DEVICE_INSTANCES);
			default:
				// Reached only for DEVICE, the one kind not listed above.
				return ((DeviceInstance) object).getName();
		}
	}

	/**
	 * Nodes of the same kind for the same object are equal, so a refreshed tree keeps its selection.
	 */
	@Override
	public boolean equals(Object other) {
		// The model objects are compared with equals, not identity. A group node holds a list, so
		// two group nodes of the same kind are equal whenever their lists are equal.
		return other instanceof InstanceEditorTreeData && ((InstanceEditorTreeData) other).type == type
				&& Objects.equals(((InstanceEditorTreeData) other).object, object);
	}

	@Override
	public int hashCode() {
		// Hashes the same two values that equals compares, so equal nodes always get the same
		// hash.
		return Objects.hash(type, object);
	}
}
