package cern.fesa.model.instance;

import java.util.List;
import java.util.Map;

import cern.fesa.model.instance.util.DeviceState;

/**
 * A device of a class instance: its identity, default attributes, fields in three categories and
 * the event configuration chosen for each event of the class.
 */
public interface DeviceInstance {

	/** Returns the device name. */
	String getName();

	/** Returns the database ID, or null when the device has none. */
	DeviceId getId();

	/** Returns the state, or null when not set. */
	DeviceState getState();

	/** Returns the description. */
	String getDescription();

	/** Returns the timing domain. */
	TimingDomain getTimingDomain();

	/** Returns the accelerator. */
	Accelerator getAccelerator();

	/** Returns the accelerator zone. */
	AcceleratorZone getAcceleratorZone();

	/** Returns the main multiplexing criterion. */
	MuxCriterion getMuxCriterion();

	/** Returns whether the device is bound to the cycle, or null when not set. */
	Boolean getCycleBound();

	/** Returns the configuration fields in the order they were added. */
	List<? extends DeviceFieldInstance> getConfigurationFields();

	/** Returns the setting fields in the order they were added. */
	List<? extends DeviceFieldInstance> getSettingFields();

	/** Returns the acquisition fields in the order they were added. */
	List<? extends DeviceFieldInstance> getAcquisitionFields();

	/** Returns the first field with the given name, or null when there is none. */
	DeviceFieldInstance getField(String name);

	/** Returns the configuration mapped to each event of the class; null means unmapped. */
	Map<? extends EventInstance, ? extends EventConfig<?>> getEventMappings();

	/** Returns the class instance that owns the device. */
	FesaClassInstance getFesaClassInstance();
}
