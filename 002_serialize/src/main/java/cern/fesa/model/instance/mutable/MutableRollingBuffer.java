package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.RollingBuffer;

/**
 * An editable rolling buffer.
 */
public interface MutableRollingBuffer extends RollingBuffer {

	/** Sets the buffer depth. */
	void setDepth(int depth);
}
