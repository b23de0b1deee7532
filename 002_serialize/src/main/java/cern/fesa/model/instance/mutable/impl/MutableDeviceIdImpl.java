package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableDeviceId;

/**
 * The database ID of a device.
 */
public class MutableDeviceIdImpl implements MutableDeviceId {

	/**
	 * Final, so a device's ID is changed by setting a new ID object.
	 */
	private final int id;

	/**
	 * Creates the given ID.
	 */
	public MutableDeviceIdImpl(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}
}
