package cern.fesa.model.instance.mutable;

import java.util.List;

import cern.fesa.model.instance.EventConfig;
import cern.fesa.model.instance.EventConfigElement;

/**
 * An editable event configuration. Configurations are compared by identity, as they are renamed
 * while used as keys.
 *
 * @param <E> the element kind
 */
public interface MutableEventConfig<E extends EventConfigElement> extends EventConfig<E> {

	/** Sets the configuration name. */
	void setName(String name);

	/** Appends an element. */
	void addElement(E element);

	/** Removes an element. */
	void removeElement(E element);

	/**
	 * Narrowed to the editable type. Because configurations compare by identity, renaming one used
	 * as a map key keeps its mapping.
	 */
	@Override
	List<MutableForwardingEvent> getForwardingEvents();

	/** Appends a forwarding event. */
	void addForwardingEvent(MutableForwardingEvent forwardingEvent);

	/** Removes a forwarding event. */
	void removeForwardingEvent(MutableForwardingEvent forwardingEvent);
}
