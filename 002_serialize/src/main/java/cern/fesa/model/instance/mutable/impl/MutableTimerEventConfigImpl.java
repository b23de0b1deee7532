package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableTimerEventConfig;
import cern.fesa.model.instance.mutable.MutableTimerEventElement;
import cern.fesa.model.instance.mutable.MutableEventInstance;

/**
 * An event configuration of timer elements held in memory.
 */
public class MutableTimerEventConfigImpl extends AbstractMutableEventConfig<MutableTimerEventElement> implements MutableTimerEventConfig {

	/**
	 * Creates the named configuration of the given event; it does not add itself to the event.
	 */
	public MutableTimerEventConfigImpl(String name, MutableEventInstance eventInstance) {
		// The name and event go to AbstractMutableEventConfig. This class only fixes the element
		// type to timer elements.
		super(name, eventInstance);
	}
}
