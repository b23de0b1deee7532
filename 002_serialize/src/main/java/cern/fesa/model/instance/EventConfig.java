package cern.fesa.model.instance;

import java.util.List;

/**
 * A named event configuration: elements of one kind and forwarding events.
 *
 * @param <E> the element kind
 */
public interface EventConfig<E extends EventConfigElement> {

	/** Returns the configuration name. */
	String getName();

	/** Returns the elements in order. */
	List<E> getElements();

	/** Returns the forwarding events in order. */
	List<? extends ForwardingEvent> getForwardingEvents();
}
