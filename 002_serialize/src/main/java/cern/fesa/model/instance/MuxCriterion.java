package cern.fesa.model.instance;

/**
 * The main multiplexing criterion of a device.
 */
public interface MuxCriterion {

	/** Returns the value. */
	String getValue();
}
