package cern.fesa.model.instance;

/**
 * An on-demand event-source reference of an on-demand configuration.
 */
public interface OnDemandEventElement extends EventConfigElement {

	/** Returns the referenced on-demand event source. */
	String getEventRef();
}
