package cern.fesa.model.instance.mutable.impl;

import java.util.Objects;

import cern.fesa.model.instance.mutable.MutableOnDemandEventConfig;
import cern.fesa.model.instance.mutable.MutableOnDemandEventElement;

/**
 * An on-demand event-source reference held in memory; equal to another of the same reference.
 */
public class MutableOnDemandEventElementImpl implements MutableOnDemandEventElement {

	private final MutableOnDemandEventConfig eventConfig;
	private String eventRef;

	/**
	 * Creates a reference of the given configuration; it does not add itself to it.
	 */
	public MutableOnDemandEventElementImpl(MutableOnDemandEventConfig eventConfig, String eventRef) {
		this.eventConfig = eventConfig;
		this.eventRef = eventRef;
	}

	@Override
	public MutableOnDemandEventConfig getEventConfig() {
		return eventConfig;
	}

	@Override
	public String getEventRef() {
		return eventRef;
	}

	@Override
	public void setEventRef(String eventRef) {
		this.eventRef = eventRef;
	}

	/**
	 * Only the reference is compared. The owning configuration is not, so the same reference in
	 * two configurations counts as equal. Two null references match.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof MutableOnDemandEventElementImpl && Objects.equals(eventRef, ((MutableOnDemandEventElementImpl) o).eventRef);
	}

	/**
	 * Follows eventRef, so calling setEventRef on an element held in a hash set changes its hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(eventRef);
	}
}
