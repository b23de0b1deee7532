package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableCustomEventConfig;
import cern.fesa.model.instance.mutable.MutableCustomEventElement;
import cern.fesa.model.instance.mutable.MutableEventInstance;

/**
 * An event configuration of custom elements held in memory.
 */
public class MutableCustomEventConfigImpl extends AbstractMutableEventConfig<MutableCustomEventElement> implements MutableCustomEventConfig {

	/**
	 * Creates the named configuration of the given event; it does not add itself to the event.
	 */
	public MutableCustomEventConfigImpl(String name, MutableEventInstance eventInstance) {
		// All state is kept in the base class. This type only fixes the element kind to custom
		// elements.
		super(name, eventInstance);
	}
}
