package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.TimerEventElement;

/**
 * An editable timer event; equal to another of the same period.
 */
public interface MutableTimerEventElement extends TimerEventElement {

	/** Returns the configuration that owns the element. */
	MutableTimerEventConfig getEventConfig();

	/** Sets the period. */
	void setPeriod(Integer period);
}
