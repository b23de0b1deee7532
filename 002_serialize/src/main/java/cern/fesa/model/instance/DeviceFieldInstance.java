package cern.fesa.model.instance;

import cern.fesa.model.instance.util.DeviceFieldCategory;

/**
 * A field of a device or of timing-domain data.
 */
public interface DeviceFieldInstance extends FieldInstance {

	/** Returns the owning device, or null for timing-domain data and schema templates. */
	DeviceInstance getDeviceInstance();

	/** Returns the category of the field. */
	DeviceFieldCategory getCategory();
}
