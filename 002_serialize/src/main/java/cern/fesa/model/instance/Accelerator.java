package cern.fesa.model.instance;

/**
 * The accelerator of a device.
 */
public interface Accelerator {

	/** Returns the value. */
	String getValue();
}
