/*
 * Holds one subscription of an on-subscription event configuration as three strings: context,
 * device name and property. Each can change after construction, but the owning configuration
 * cannot. Equality and hashing use only the three strings, so equal subscriptions from different
 * configurations fall together in a set.
 */
package cern.fesa.model.instance.mutable.impl;

import java.util.Objects;

import cern.fesa.model.instance.mutable.MutableOnSubscriptionEventConfig;
import cern.fesa.model.instance.mutable.MutableOnSubscriptionEventElement;

/**
 * A subscription held in memory; equal to another of the same context, device and property.
 */
public class MutableOnSubscriptionEventElementImpl implements MutableOnSubscriptionEventElement {

	/**
	 * Fixed owner reference; equals and hashCode leave it out.
	 */
	private final MutableOnSubscriptionEventConfig eventConfig;
	private String context;
	private String deviceName;
	private String property;

	/**
	 * Creates a subscription of the given configuration; it does not add itself to it.
	 */
	public MutableOnSubscriptionEventElementImpl(MutableOnSubscriptionEventConfig eventConfig, String context, String deviceName, String property) {
		this.eventConfig = eventConfig;
		this.context = context;
		this.deviceName = deviceName;
		this.property = property;
	}

	@Override
	public MutableOnSubscriptionEventConfig getEventConfig() {
		return eventConfig;
	}

	@Override
	public String getContext() {
		return context;
	}

	@Override
	public void setContext(String context) {
		this.context = context;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	public String getProperty() {
		return property;
	}

	@Override
	public void setProperty(String property) {
		this.property = property;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MutableOnSubscriptionEventElementImpl)) {
			return false;
		}
		MutableOnSubscriptionEventElementImpl other = (MutableOnSubscriptionEventElementImpl) o;
		// Every one of the three strings must match, and two nulls count as a match. For example,
		// a null context with device D and property P equals another null context with D and P.
		return Objects.equals(context, other.context) && Objects.equals(deviceName, other.deviceName) && Objects.equals(property, other.property);
	}

	@Override
	public int hashCode() {
		// Hashed from the same three strings as equals, so the two stay consistent. Calling a
		// setter while the element sits in a hash-based set changes its hash, and the set may then
		// fail to find it.
		return Objects.hash(context, deviceName, property);
	}
}
