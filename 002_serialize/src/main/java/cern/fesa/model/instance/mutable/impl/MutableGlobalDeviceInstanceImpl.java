package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.mutable.MutableGlobalDeviceInstance;

/**
 * The global device of a class instance held in memory. The file gives it no event mapping, so
 * it starts with none.
 */
public class MutableGlobalDeviceInstanceImpl extends MutableDeviceInstanceImpl implements MutableGlobalDeviceInstance {

	/**
	 * Creates the named global device of the given class instance; it does not set itself on the
	 * class.
	 */
	public MutableGlobalDeviceInstanceImpl(String name, MutableFesaClassInstance classInstance) {
		// InstanceUtils.cloneDevice always builds an ordinary device, so a copy of a global device
		// is never of this type.
		super(name, classInstance, false);
	}
}
