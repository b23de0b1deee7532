/*
 * Holds a forwarding event's target class name and event-configuration name, tied to the
 * configuration it was created for. Both names can change after construction, but the owning
 * configuration cannot. Equality and hashing use only the two names.
 */
package cern.fesa.model.instance.mutable.impl;

import java.util.Objects;

import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableForwardingEvent;

/**
 * A forwarding event held in memory; equal to another with the same target class and
 * configuration.
 */
public class MutableForwardingEventImpl implements MutableForwardingEvent {

	/**
	 * Owning configuration, fixed at construction; equals and hashCode ignore it, so events of
	 * different configurations with the same two names compare equal.
	 */
	private final MutableEventConfig<?> eventConfig;
	private String className;
	private String eventConfigurationName;

	/**
	 * Creates a forwarding event of the given configuration; it does not add itself to it.
	 */
	public MutableForwardingEventImpl(MutableEventConfig<?> eventConfig, String className, String eventConfigurationName) {
		this.eventConfig = eventConfig;
		this.className = className;
		this.eventConfigurationName = eventConfigurationName;
	}

	@Override
	public MutableEventConfig<?> getEventConfig() {
		return eventConfig;
	}

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public String getEventConfigurationName() {
		return eventConfigurationName;
	}

	@Override
	public void setEventConfigurationName(String eventConfigurationName) {
		this.eventConfigurationName = eventConfigurationName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MutableForwardingEventImpl)) {
			return false;
		}
		MutableForwardingEventImpl other = (MutableForwardingEventImpl) o;
		// Objects.equals treats two null names as equal, so two events with no names set are equal
		// to each other.
		return Objects.equals(className, other.className) && Objects.equals(eventConfigurationName, other.eventConfigurationName);
	}

	@Override
	public int hashCode() {
		// Built from the same two names as equals, which keeps the two consistent. Changing a name
		// while the event sits in a hash-based set or map changes its hash, and the collection may
		// then fail to find it.
		return Objects.hash(className, eventConfigurationName);
	}
}
