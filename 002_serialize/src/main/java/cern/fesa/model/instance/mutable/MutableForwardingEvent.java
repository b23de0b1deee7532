package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.ForwardingEvent;

/**
 * An editable forwarding event; equal to another with the same target class and configuration.
 */
public interface MutableForwardingEvent extends ForwardingEvent {

	/** Returns the configuration that owns the forwarding event. */
	MutableEventConfig<?> getEventConfig();

	/** Sets the name of the target class. */
	void setClassName(String className);

	/** Sets the name of the target event configuration. */
	void setEventConfigurationName(String eventConfigurationName);
}
