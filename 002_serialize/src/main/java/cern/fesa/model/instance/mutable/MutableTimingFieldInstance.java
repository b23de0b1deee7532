package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.TimingFieldInstance;

/**
 * An editable timing field.
 */
public interface MutableTimingFieldInstance extends MutableFieldInstance, TimingFieldInstance {

	/** Sets the timing-domain data that owns the field. */
	void setTimingDomainData(MutableTimingDomainDataInstance timingDomainData);
}
