package cern.fesa.model.instance;

/**
 * The database ID of a device.
 */
public interface DeviceId {

	/** Returns the ID. */
	int getId();
}
