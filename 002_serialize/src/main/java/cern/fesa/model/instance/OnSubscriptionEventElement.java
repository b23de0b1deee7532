package cern.fesa.model.instance;

/**
 * A subscription of an on-subscription configuration.
 */
public interface OnSubscriptionEventElement extends EventConfigElement {

	/** Returns the context. */
	String getContext();

	/** Returns the device name. */
	String getDeviceName();

	/** Returns the property. */
	String getProperty();
}
