package cern.fesa.model.instance;

/**
 * A hardware event of a timing configuration.
 */
public interface TimingEventElement extends EventConfigElement {

	/** Returns the hardware event name. */
	String getEventName();
}
