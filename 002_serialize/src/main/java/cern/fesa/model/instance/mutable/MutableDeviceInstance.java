package cern.fesa.model.instance.mutable;

import java.util.List;
import java.util.Map;

import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.util.DeviceState;

/**
 * An editable device. Its event mappings hold one key per event of the class from construction;
 * setting a mapping never adds or removes keys of those events.
 */
public interface MutableDeviceInstance extends DeviceInstance {

	/** Sets the device name. */
	void setName(String name);

	/** Sets the database ID; null removes it. */
	void setId(MutableDeviceId id);

	/** Sets the state; null removes it. */
	void setState(DeviceState state);

	/** Sets the description. */
	void setDescription(String description);

	/**
	 * Covariant overrides let editors change the value objects in place without casting.
	 */
	@Override
	MutableTimingDomain getTimingDomain();

	/** Sets the timing domain. */
	void setTimingDomain(MutableTimingDomain timingDomain);

	@Override
	MutableAccelerator getAccelerator();

	/** Sets the accelerator. */
	void setAccelerator(MutableAccelerator accelerator);

	@Override
	MutableAcceleratorZone getAcceleratorZone();

	/** Sets the accelerator zone. */
	void setAcceleratorZone(MutableAcceleratorZone acceleratorZone);

	@Override
	MutableMuxCriterion getMuxCriterion();

	/** Sets the main multiplexing criterion. */
	void setMainMuxCriterion(MutableMuxCriterion muxCriterion);

	/** Sets whether the device is bound to the cycle; null removes the attribute. */
	void setCycleBound(Boolean cycleBound);

	@Override
	MutableFesaClassInstance getFesaClassInstance();

	/** Returns all fields of the three categories in the order they were added. */
	List<MutableDeviceFieldInstance> getFields();

	/**
	 * Narrowed to the editable field; still the first field with that name, or null.
	 */
	@Override
	MutableDeviceFieldInstance getField(String name);

	/** Appends a field. */
	void addField(MutableDeviceFieldInstance field);

	/**
	 * Keys are fixed at construction, one per event of the class; an unmapped event shows as a
	 * null value, not an absent key.
	 */
	@Override
	Map<MutableEventInstance, MutableEventConfig<?>> getEventMappings();

	/** Maps the event to the configuration; null leaves the event unmapped. */
	void setEventMapping(MutableEventInstance event, MutableEventConfig<?> config);
}
