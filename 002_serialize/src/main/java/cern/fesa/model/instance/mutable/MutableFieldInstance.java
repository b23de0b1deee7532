package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.FieldInstance;

/**
 * An editable field.
 */
public interface MutableFieldInstance extends FieldInstance {

	/** Sets the value; null removes it. */
	void setValue(String value);

	/** Sets the design reference. */
	void setIdRef(String idRef);
}
