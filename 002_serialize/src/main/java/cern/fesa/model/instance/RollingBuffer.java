package cern.fesa.model.instance;

/**
 * The rolling buffer of a class instance.
 */
public interface RollingBuffer {

	/** Returns the buffer depth. */
	int getDepth();
}
