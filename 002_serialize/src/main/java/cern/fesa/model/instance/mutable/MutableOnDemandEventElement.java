package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.OnDemandEventElement;

/**
 * An editable on-demand event-source reference; equal to another of the same reference.
 */
public interface MutableOnDemandEventElement extends OnDemandEventElement {

	/** Returns the configuration that owns the element. */
	MutableOnDemandEventConfig getEventConfig();

	/** Sets the referenced on-demand event source. */
	void setEventRef(String eventRef);
}
