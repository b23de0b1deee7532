package cern.fesa.plugin.editor.instance;

/**
 * The kinds of node in the tree of the instance editor.
 */
public enum InstanceEditorTreeDataType {
	/** The instantiation unit, root of the tree. */
	INSTANCE,
	/** A class instance. */
	CLASS,
	/** The events of a class instance. */
	EVENTS,
	/** An event of a class instance. */
	EVENT,
	/** The global device of a class instance. */
	GLOBAL_DEVICE,
	/** The ordinary devices of a class instance. */
	DEVICES,
	/** An ordinary device. */
	DEVICE
}
