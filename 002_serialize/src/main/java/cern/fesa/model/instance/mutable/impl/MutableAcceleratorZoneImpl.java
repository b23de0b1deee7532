package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableAcceleratorZone;

/**
 * The accelerator zone of a device; toString returns the value.
 */
public class MutableAcceleratorZoneImpl implements MutableAcceleratorZone {

	private String value;

	/**
	 * Creates the given value.
	 */
	public MutableAcceleratorZoneImpl(String value) {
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
