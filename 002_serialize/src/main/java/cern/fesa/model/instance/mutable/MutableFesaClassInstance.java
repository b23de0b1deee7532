package cern.fesa.model.instance.mutable;

import java.util.List;

import cern.fesa.model.instance.FesaClassInstance;

/**
 * An editable class instance. Children are added explicitly; their constructors do not register
 * them here.
 */
public interface MutableFesaClassInstance extends FesaClassInstance {

	/** Sets the class name. */
	void setName(String name);

	/** Returns the instantiation unit that owns the class instance. */
	MutableInstantiationUnit getInstantiationUnit();

	/**
	 * Narrows the return type to the editable buffer. Null means the class instance has no rolling
	 * buffer.
	 */
	@Override
	MutableRollingBuffer getRollingBuffer();

	/** Sets the rolling buffer; null removes it. */
	void setRollingBuffer(MutableRollingBuffer rollingBuffer);

	/**
	 * The three thread lists are kept apart. Each add method appends only to its own list.
	 */
	@Override
	List<MutableThread> getClientNotificationThreads();

	@Override
	List<MutableThread> getCustomEventSourceThreads();

	@Override
	List<MutableThread> getOnDemandEventSourceThreads();

	/** Appends a client-notification thread. */
	void addClientNotificationThread(MutableThread thread);

	/** Appends a custom event-source thread. */
	void addCustomEventSourcesThread(MutableThread thread);

	/** Appends an on-demand event-source thread. */
	void addOnDemandEventSourcesThread(MutableThread thread);

	/**
	 * A new device takes its initial event-mapping keys from this list.
	 */
	@Override
	List<MutableEventInstance> getEventInstances();

	/** Appends an event instance. */
	void addEventInstance(MutableEventInstance event);

	/**
	 * Holds ordinary devices only. The global device is kept on its own and is not in this list.
	 */
	@Override
	List<MutableDeviceInstance> getDeviceInstances();

	/** Appends an ordinary device. */
	void addDeviceInstance(MutableDeviceInstance device);

	/** Removes an ordinary device. */
	void removeDeviceInstance(MutableDeviceInstance device);

	/**
	 * Moves a device to the given position, counted in the list before the move (0 to size):
	 * moving the first of three devices to 3 puts it last.
	 */
	void setDevicePosition(MutableDeviceInstance device, int index);

	/**
	 * Null until a global device is set.
	 */
	@Override
	MutableGlobalDeviceInstance getGlobalDeviceInstance();

	/** Sets the global device. */
	void setGlobalDeviceInstance(MutableGlobalDeviceInstance globalDevice);

	/**
	 * Narrowed to editable timing-domain data.
	 */
	@Override
	List<MutableTimingDomainDataInstance> getTimingDomainData();

	/** Appends timing-domain data. */
	void addTimingDomainData(MutableTimingDomainDataInstance timingDomainData);

	/** Removes timing-domain data. */
	void removeTimingDomainData(MutableTimingDomainDataInstance timingDomainData);
}
