package cern.fesa.model.instance;

/**
 * An event forwarded to an event configuration of another class.
 */
public interface ForwardingEvent {

	/** Returns the name of the target class. */
	String getClassName();

	/** Returns the name of the target event configuration. */
	String getEventConfigurationName();
}
