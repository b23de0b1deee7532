package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.CustomEventElement;

/**
 * An editable custom event; equal to another of the same source and event names.
 */
public interface MutableCustomEventElement extends CustomEventElement {

	/** Returns the configuration that owns the element. */
	MutableCustomEventConfig getEventConfig();

	/** Sets the custom event-source name. */
	void setCustomEventSourceName(String customEventSourceName);

	/** Sets the custom event name. */
	void setCustomEventName(String customEventName);
}
