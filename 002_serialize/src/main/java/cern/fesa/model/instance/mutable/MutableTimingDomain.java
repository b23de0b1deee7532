package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.TimingDomain;

/**
 * An editable timing domain.
 */
public interface MutableTimingDomain extends TimingDomain {

	/** Sets the value. */
	void setValue(String value);
}
