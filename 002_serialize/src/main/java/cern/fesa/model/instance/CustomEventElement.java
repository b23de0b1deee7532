package cern.fesa.model.instance;

/**
 * A custom event of a custom configuration.
 */
public interface CustomEventElement extends EventConfigElement {

	/** Returns the custom event-source name. */
	String getCustomEventSourceName();

	/** Returns the custom event name. */
	String getCustomEventName();
}
