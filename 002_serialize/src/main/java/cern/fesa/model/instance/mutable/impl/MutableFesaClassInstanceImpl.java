/*
 * Holds one class instance of a unit: its name, an optional rolling buffer and global device,
 * three thread lists, and ordered lists of events, ordinary devices and timing-domain data.
 * Getters hand out read-only views of the live lists, so later additions show through them. A
 * device built with its public constructor copies this event list at that moment, so events added
 * afterwards are not keys in that device's mappings.
 */
package cern.fesa.model.instance.mutable.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.mutable.MutableGlobalDeviceInstance;
import cern.fesa.model.instance.mutable.MutableInstantiationUnit;
import cern.fesa.model.instance.mutable.MutableRollingBuffer;
import cern.fesa.model.instance.mutable.MutableThread;
import cern.fesa.model.instance.mutable.MutableTimingDomainDataInstance;

/**
 * A class instance held in memory. It starts with no thread, event, device or timing-domain data,
 * and with no rolling buffer and no global device. Lists keep the order of addition.
 */
public class MutableFesaClassInstanceImpl implements MutableFesaClassInstance {

	private String name;
	private final MutableInstantiationUnit instantiationUnit;
	private MutableRollingBuffer rollingBuffer;
	private final List<MutableThread> clientNotificationThreads = new ArrayList<>();
	private final List<MutableThread> customEventSourceThreads = new ArrayList<>();
	private final List<MutableThread> onDemandEventSourceThreads = new ArrayList<>();
	private final List<MutableEventInstance> eventInstances = new ArrayList<>();
	private final List<MutableDeviceInstance> deviceInstances = new ArrayList<>();
	/**
	 * Kept apart from deviceInstances: add, remove and setDevicePosition act only on the ordinary
	 * devices.
	 */
	private MutableGlobalDeviceInstance globalDeviceInstance;
	private final List<MutableTimingDomainDataInstance> timingDomainData = new ArrayList<>();

	/**
	 * Creates the instance of the named class in the given unit; it does not add itself to the
	 * unit.
	 */
	public MutableFesaClassInstanceImpl(String name, MutableInstantiationUnit instantiationUnit) {
		this.name = name;
		this.instantiationUnit = instantiationUnit;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public MutableInstantiationUnit getInstantiationUnit() {
		return instantiationUnit;
	}

	@Override
	public MutableRollingBuffer getRollingBuffer() {
		return rollingBuffer;
	}

	@Override
	public void setRollingBuffer(MutableRollingBuffer rollingBuffer) {
		this.rollingBuffer = rollingBuffer;
	}

	@Override
	public List<MutableThread> getClientNotificationThreads() {
		return Collections.unmodifiableList(clientNotificationThreads);
	}

	@Override
	public List<MutableThread> getCustomEventSourceThreads() {
		return Collections.unmodifiableList(customEventSourceThreads);
	}

	@Override
	public List<MutableThread> getOnDemandEventSourceThreads() {
		return Collections.unmodifiableList(onDemandEventSourceThreads);
	}

	@Override
	public void addClientNotificationThread(MutableThread thread) {
		clientNotificationThreads.add(thread);
	}

	@Override
	public void addCustomEventSourcesThread(MutableThread thread) {
		customEventSourceThreads.add(thread);
	}

	@Override
	public void addOnDemandEventSourcesThread(MutableThread thread) {
		onDemandEventSourceThreads.add(thread);
	}

	@Override
	public List<MutableEventInstance> getEventInstances() {
		return Collections.unmodifiableList(eventInstances);
	}

	@Override
	public void addEventInstance(MutableEventInstance event) {
		// Devices that already exist are not updated; this event enters their mappings only
		// through setEventMapping.
		eventInstances.add(event);
	}

	@Override
	public List<MutableDeviceInstance> getDeviceInstances() {
		return Collections.unmodifiableList(deviceInstances);
	}

	@Override
	public void addDeviceInstance(MutableDeviceInstance device) {
		deviceInstances.add(device);
	}

	@Override
	public void removeDeviceInstance(MutableDeviceInstance device) {
		// Removes the first entry equal to the device and does nothing when it is absent.
		// MutableDeviceInstanceImpl keeps Object equality, so only that same object matches.
		deviceInstances.remove(device);
	}

	@Override
	public void setDevicePosition(MutableDeviceInstance device, int index) {
		// An unknown device is ignored; when the list holds duplicates, the first occurrence is
		// the one that moves.
		int oldIndex = deviceInstances.indexOf(device);
		if (oldIndex < 0) {
			return;
		}
		// In [A, B, C], moving C to 0 removes it at 2 and inserts it at 0, giving [C, A, B];
		// moving B to 2 removes it and inserts it at 1, leaving [A, B, C]. The index must lie in 0
		// to size; outside that range, add throws IndexOutOfBoundsException after the device has
		// already left the list.
		deviceInstances.remove(oldIndex);
		// The index counts the moved device itself when it lies behind the old place.
		deviceInstances.add(index > oldIndex ? index - 1 : index, device);
	}

	@Override
	public MutableGlobalDeviceInstance getGlobalDeviceInstance() {
		return globalDeviceInstance;
	}

	@Override
	public void setGlobalDeviceInstance(MutableGlobalDeviceInstance globalDeviceInstance) {
		this.globalDeviceInstance = globalDeviceInstance;
	}

	@Override
	public List<MutableTimingDomainDataInstance> getTimingDomainData() {
		return Collections.unmodifiableList(timingDomainData);
	}

	@Override
	public void addTimingDomainData(MutableTimingDomainDataInstance data) {
		timingDomainData.add(data);
	}

	@Override
	public void removeTimingDomainData(MutableTimingDomainDataInstance data) {
		// Removes the first equal entry, and does nothing when the data is absent.
		timingDomainData.remove(data);
	}
}
