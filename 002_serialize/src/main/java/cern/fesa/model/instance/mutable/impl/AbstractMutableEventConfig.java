package cern.fesa.model.instance.mutable.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cern.fesa.model.instance.EventConfigElement;
import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.model.instance.mutable.MutableForwardingEvent;

/**
 * The common part of the five kinds of event configuration: a name, elements and forwarding
 * events, in order. Configurations keep identity equality.
 *
 * @param <E> the element kind
 */
public abstract class AbstractMutableEventConfig<E extends EventConfigElement> implements MutableEventConfig<E> {

	private String name;
	/**
	 * Final: a configuration stays with the event it was created for, although it can be renamed.
	 */
	private final MutableEventInstance eventInstance;
	/**
	 * There is no duplicate check, so adding an equal element twice keeps both copies.
	 */
	private final List<E> elements = new ArrayList<>();
	private final List<MutableForwardingEvent> forwardingEvents = new ArrayList<>();

	/**
	 * Creates the named configuration of the given event; it does not add itself to the event.
	 */
	protected AbstractMutableEventConfig(String name, MutableEventInstance eventInstance) {
		this.name = name;
		this.eventInstance = eventInstance;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public List<E> getElements() {
		// Read-only view. Edits go through addElement and removeElement, and they show through
		// views already handed out.
		return Collections.unmodifiableList(elements);
	}

	@Override
	public void addElement(E element) {
		elements.add(element);
	}

	@Override
	public void removeElement(E element) {
		// The removal uses equals. It drops the first element with the same key values, which need
		// not be the given object.
		elements.remove(element);
	}

	@Override
	public List<MutableForwardingEvent> getForwardingEvents() {
		return Collections.unmodifiableList(forwardingEvents);
	}

	@Override
	public void addForwardingEvent(MutableForwardingEvent forwardingEvent) {
		forwardingEvents.add(forwardingEvent);
	}

	@Override
	public void removeForwardingEvent(MutableForwardingEvent forwardingEvent) {
		forwardingEvents.remove(forwardingEvent);
	}
}
