package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableDeviceFieldInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.util.DeviceFieldCategory;

/**
 * A plain field of a device or of timing-domain data held in memory.
 */
public class MutableDeviceFieldInstanceImpl implements MutableDeviceFieldInstance {

	/**
	 * The name and the category are fixed. Only the value and the design reference can change.
	 */
	private final String name;
	private String value;
	/**
	 * The constructor does not set this, so it stays null until setIdRef is called.
	 */
	private String idRef;
	private final DeviceFieldCategory category;
	/**
	 * Null for a field of timing-domain data.
	 */
	private final MutableDeviceInstance deviceInstance;

	/**
	 * Creates a field of the given device, or of no device when null; it does not add itself to
	 * the device.
	 */
	public MutableDeviceFieldInstanceImpl(String name, String value, DeviceFieldCategory category, MutableDeviceInstance deviceInstance) {
		this.name = name;
		this.value = value;
		this.category = category;
		this.deviceInstance = deviceInstance;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValueAsString() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getIdRef() {
		return idRef;
	}

	@Override
	public void setIdRef(String idRef) {
		this.idRef = idRef;
	}

	@Override
	public DeviceFieldCategory getCategory() {
		return category;
	}

	@Override
	public MutableDeviceInstance getDeviceInstance() {
		return deviceInstance;
	}
}
