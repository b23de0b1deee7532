package cern.fesa.model.instance;

/**
 * The accelerator zone of a device.
 */
public interface AcceleratorZone {

	/** Returns the value. */
	String getValue();
}
