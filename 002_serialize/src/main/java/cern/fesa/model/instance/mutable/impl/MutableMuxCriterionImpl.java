package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableMuxCriterion;

/**
 * The main multiplexing criterion of a device; toString returns the value.
 */
public class MutableMuxCriterionImpl implements MutableMuxCriterion {

	private String value;

	/**
	 * Creates the given value.
	 */
	public MutableMuxCriterionImpl(String value) {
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
