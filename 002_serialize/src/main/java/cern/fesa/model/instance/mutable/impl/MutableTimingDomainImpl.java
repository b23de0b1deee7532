package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableTimingDomain;

/**
 * The timing domain of a device; toString returns the value.
 */
public class MutableTimingDomainImpl implements MutableTimingDomain {

	private String value;

	/**
	 * Creates the given value.
	 */
	public MutableTimingDomainImpl(String value) {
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

	/**
	 * Returns the value itself, so a null value gives null rather than the string "null".
	 */
	@Override
	public String toString() {
		return value;
	}
}
