package cern.fesa.model.instance.mutable.impl;

import java.util.Objects;

import cern.fesa.model.instance.mutable.MutableTimingEventConfig;
import cern.fesa.model.instance.mutable.MutableTimingEventElement;

/**
 * A hardware event held in memory; equal to another hardware event of the same name.
 */
public class MutableTimingEventElementImpl implements MutableTimingEventElement {

	private final MutableTimingEventConfig eventConfig;
	private String eventName;

	/**
	 * Creates a hardware event of the given configuration; it does not add itself to it.
	 */
	public MutableTimingEventElementImpl(MutableTimingEventConfig eventConfig, String eventName) {
		this.eventConfig = eventConfig;
		this.eventName = eventName;
	}

	@Override
	public MutableTimingEventConfig getEventConfig() {
		return eventConfig;
	}

	@Override
	public String getEventName() {
		return eventName;
	}

	@Override
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	/**
	 * Only the event name is compared. The owning configuration is not, so the same name in two
	 * configurations counts as equal. Two null names match.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof MutableTimingEventElementImpl && Objects.equals(eventName, ((MutableTimingEventElementImpl) o).eventName);
	}

	/**
	 * Follows eventName, so setEventName changes the hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(eventName);
	}
}
