package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.TimingEventElement;

/**
 * An editable hardware event; equal to another of the same name.
 */
public interface MutableTimingEventElement extends TimingEventElement {

	/** Returns the configuration that owns the element. */
	MutableTimingEventConfig getEventConfig();

	/** Sets the hardware event name. */
	void setEventName(String eventName);
}
