package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.Accelerator;

/**
 * An editable accelerator.
 */
public interface MutableAccelerator extends Accelerator {

	/** Sets the value. */
	void setValue(String value);
}
