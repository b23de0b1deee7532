package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.StructuredDeviceField;

/**
 * An editable structured field.
 */
public interface MutableStructuredDeviceField extends MutableDeviceFieldInstance, StructuredDeviceField {

	/** Sets an attribute: a new name is appended, an existing one keeps its place. */
	void setAttribute(String name, String value);
}
