package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.OnSubscriptionEventElement;

/**
 * An editable subscription; equal to another of the same context, device and property.
 */
public interface MutableOnSubscriptionEventElement extends OnSubscriptionEventElement {

	/** Returns the configuration that owns the element. */
	MutableOnSubscriptionEventConfig getEventConfig();

	/** Sets the context. */
	void setContext(String context);

	/** Sets the device name. */
	void setDeviceName(String deviceName);

	/** Sets the property. */
	void setProperty(String property);
}
