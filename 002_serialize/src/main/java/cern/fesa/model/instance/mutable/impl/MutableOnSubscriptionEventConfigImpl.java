package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableOnSubscriptionEventConfig;
import cern.fesa.model.instance.mutable.MutableOnSubscriptionEventElement;
import cern.fesa.model.instance.mutable.MutableEventInstance;

/**
 * An event configuration of on-subscription elements held in memory.
 */
public class MutableOnSubscriptionEventConfigImpl extends AbstractMutableEventConfig<MutableOnSubscriptionEventElement> implements MutableOnSubscriptionEventConfig {

	/**
	 * Creates the named configuration of the given event; it does not add itself to the event.
	 */
	public MutableOnSubscriptionEventConfigImpl(String name, MutableEventInstance eventInstance) {
		// The name and event go to AbstractMutableEventConfig. This class only fixes the element
		// type to on-subscription elements.
		super(name, eventInstance);
	}
}
