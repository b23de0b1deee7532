/*
 * Holds one custom event of a configuration: an editable source name and event name, plus the
 * configuration it was created for, which never changes. Equality and the hash use only the two
 * names, never the configuration, so equal elements may belong to different configurations.
 */
package cern.fesa.model.instance.mutable.impl;

import java.util.Objects;

import cern.fesa.model.instance.mutable.MutableCustomEventConfig;
import cern.fesa.model.instance.mutable.MutableCustomEventElement;

/**
 * A custom event held in memory; equal to another of the same source and event names.
 */
public class MutableCustomEventElementImpl implements MutableCustomEventElement {

	private final MutableCustomEventConfig eventConfig;
	private String customEventSourceName;
	private String customEventName;

	/**
	 * Creates a custom event of the given configuration; it does not add itself to it.
	 */
	public MutableCustomEventElementImpl(MutableCustomEventConfig eventConfig, String customEventSourceName, String customEventName) {
		this.eventConfig = eventConfig;
		this.customEventSourceName = customEventSourceName;
		this.customEventName = customEventName;
	}

	@Override
	public MutableCustomEventConfig getEventConfig() {
		return eventConfig;
	}

	@Override
	public String getCustomEventSourceName() {
		return customEventSourceName;
	}

	@Override
	public void setCustomEventSourceName(String customEventSourceName) {
		this.customEventSourceName = customEventSourceName;
	}

	@Override
	public String getCustomEventName() {
		return customEventName;
	}

	@Override
	public void setCustomEventName(String customEventName) {
		this.customEventName = customEventName;
	}

	@Override
	public boolean equals(Object o) {
		// Only instances of this class or a subclass can be equal. The owning configuration's
		// removeElement relies on this equals, so it drops the first element with the same two
		// names.
		if (!(o instanceof MutableCustomEventElementImpl)) {
			return false;
		}
		MutableCustomEventElementImpl other = (MutableCustomEventElementImpl) o;
		return Objects.equals(customEventSourceName, other.customEventSourceName) && Objects.equals(customEventName, other.customEventName);
	}

	@Override
	public int hashCode() {
		// The hash comes from the two editable names, so renaming an element while it sits in a
		// hash-based set, or is a map key, leaves it filed under its old hash.
		return Objects.hash(customEventSourceName, customEventName);
	}
}
