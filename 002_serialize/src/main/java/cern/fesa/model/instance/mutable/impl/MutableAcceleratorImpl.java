package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableAccelerator;

/**
 * The accelerator of a device; toString returns the value.
 */
public class MutableAcceleratorImpl implements MutableAccelerator {

	private String value;

	/**
	 * Creates the given value.
	 */
	public MutableAcceleratorImpl(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Returns the bare value so the object prints as its text. The result is null while no
		// value is set.
		return value;
	}
}
