package cern.fesa.model.instance.mutable;

import java.util.List;

import cern.fesa.model.instance.EventInstance;
import cern.fesa.model.instance.util.EventInstanceType;

/**
 * An editable event instance.
 */
public interface MutableEventInstance extends EventInstance {

	/** Returns the class instance that owns the event. */
	MutableFesaClassInstance getFesaClassInstance();

	/** Sets the event type. */
	void setEventType(EventInstanceType eventType);

	/** Sets the design reference. */
	void setIdRef(String idRef);

	/** Sets the name written for devices that map no configuration to this event. */
	void setUnusedEventConfigName(String name);

	/**
	 * Narrows the element type to editable configurations, so a caller can change each
	 * configuration it gets back without a cast.
	 */
	@Override
	List<MutableEventConfig<?>> getEventConfigs();

	/** Returns the configuration with the given name, or null when there is none. */
	MutableEventConfig<?> getEventConfig(String name);

	/** Appends a configuration. */
	void addEventConfig(MutableEventConfig<?> config);

	/** Removes a configuration. */
	void removeEventConfig(MutableEventConfig<?> config);
}
