package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.AcceleratorZone;

/**
 * An editable accelerator zone.
 */
public interface MutableAcceleratorZone extends AcceleratorZone {

	/** Sets the value. */
	void setValue(String value);
}
