package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableTimingEventConfig;
import cern.fesa.model.instance.mutable.MutableTimingEventElement;
import cern.fesa.model.instance.mutable.MutableEventInstance;

/**
 * An event configuration of timing elements held in memory.
 */
public class MutableTimingEventConfigImpl extends AbstractMutableEventConfig<MutableTimingEventElement> implements MutableTimingEventConfig {

	/**
	 * Creates the named configuration of the given event; it does not add itself to the event.
	 */
	public MutableTimingEventConfigImpl(String name, MutableEventInstance eventInstance) {
		// The name and event go to AbstractMutableEventConfig. This class only fixes the element
		// type to timing elements.
		super(name, eventInstance);
	}
}
