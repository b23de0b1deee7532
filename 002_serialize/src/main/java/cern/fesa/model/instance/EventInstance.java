package cern.fesa.model.instance;

import java.util.List;

import cern.fesa.model.instance.util.EventInstanceType;

/**
 * An event of a class instance with its event configurations.
 */
public interface EventInstance {

	/** Returns the event name. */
	String getName();

	/** Returns the design reference, or null when the file has none. */
	String getIdRef();

	/** Returns the event type, or null when unknown. */
	EventInstanceType getEventType();

	/** Returns the name written for devices that map no configuration to this event. */
	String getUnusedEventConfigName();

	/** Returns the configurations in order. */
	List<? extends EventConfig<?>> getEventConfigs();
}
