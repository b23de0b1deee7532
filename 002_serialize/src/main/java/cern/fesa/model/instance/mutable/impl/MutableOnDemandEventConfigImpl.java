package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableOnDemandEventConfig;
import cern.fesa.model.instance.mutable.MutableOnDemandEventElement;
import cern.fesa.model.instance.mutable.MutableEventInstance;

/**
 * An event configuration of on-demand elements held in memory.
 */
public class MutableOnDemandEventConfigImpl extends AbstractMutableEventConfig<MutableOnDemandEventElement> implements MutableOnDemandEventConfig {

	/**
	 * Creates the named configuration of the given event; it does not add itself to the event.
	 */
	public MutableOnDemandEventConfigImpl(String name, MutableEventInstance eventInstance) {
		// The name and event go to AbstractMutableEventConfig. This class only fixes the element
		// type to on-demand elements.
		super(name, eventInstance);
	}
}
