package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.MuxCriterion;

/**
 * An editable main multiplexing criterion.
 */
public interface MutableMuxCriterion extends MuxCriterion {

	/** Sets the value. */
	void setValue(String value);
}
