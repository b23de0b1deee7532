/*
 * Keeps one ordinary device: attributes set one by one, an ordered list of fields, and an
 * insertion-ordered map from the class's events to the configuration each one is mapped to. The
 * mapping keys are copied from the class once, at construction, so an event added to the class
 * later becomes a key only after setEventMapping puts it in. Field lookups scan the list in order,
 * and the category views filter it into fresh lists.
 */
package cern.fesa.model.instance.mutable.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import cern.fesa.model.instance.mutable.MutableAccelerator;
import cern.fesa.model.instance.mutable.MutableAcceleratorZone;
import cern.fesa.model.instance.mutable.MutableDeviceFieldInstance;
import cern.fesa.model.instance.mutable.MutableDeviceId;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.mutable.MutableMuxCriterion;
import cern.fesa.model.instance.mutable.MutableTimingDomain;
import cern.fesa.model.instance.util.DeviceFieldCategory;
import cern.fesa.model.instance.util.DeviceState;

/**
 * An ordinary device held in memory. It starts with no field and no default attribute, and with
 * every event its class has at that moment mapped to null.
 */
public class MutableDeviceInstanceImpl implements MutableDeviceInstance {

	private String name;
	private final MutableFesaClassInstance classInstance;
	private MutableDeviceId id;
	private DeviceState state;
	private String description;
	private MutableTimingDomain timingDomain;
	private MutableAccelerator accelerator;
	private MutableAcceleratorZone acceleratorZone;
	private MutableMuxCriterion muxCriterion;
	private Boolean cycleBound;
	/**
	 * Names may repeat: getField returns the earliest field with a name, and the category views
	 * keep every one.
	 */
	private final List<MutableDeviceFieldInstance> fields = new ArrayList<>();
	// Replacing the value of an existing key does not disturb a loop over the keys.
	private final Map<MutableEventInstance, MutableEventConfig<?>> eventMappings = new LinkedHashMap<>();

	/**
	 * Creates the named device of the given class instance; it does not add itself to the class.
	 */
	public MutableDeviceInstanceImpl(String name, MutableFesaClassInstance classInstance) {
		this(name, classInstance, true);
	}

	/**
	 * Creates the named device, with the events of the class as mapping keys or with no mapping.
	 */
	protected MutableDeviceInstanceImpl(String name, MutableFesaClassInstance classInstance, boolean mapsEvents) {
		this.name = name;
		this.classInstance = classInstance;
		// Events are copied in the class's list order, each with a null configuration, meaning
		// present but unmapped. A subclass that passes false starts with an empty map.
		if (mapsEvents) {
			for (MutableEventInstance event : classInstance.getEventInstances()) {
				eventMappings.put(event, null);
			}
		}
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
	public MutableFesaClassInstance getFesaClassInstance() {
		return classInstance;
	}

	@Override
	public MutableDeviceId getId() {
		return id;
	}

	@Override
	public void setId(MutableDeviceId id) {
		this.id = id;
	}

	@Override
	public DeviceState getState() {
		return state;
	}

	@Override
	public void setState(DeviceState state) {
		this.state = state;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public MutableTimingDomain getTimingDomain() {
		return timingDomain;
	}

	@Override
	public void setTimingDomain(MutableTimingDomain timingDomain) {
		this.timingDomain = timingDomain;
	}

	@Override
	public MutableAccelerator getAccelerator() {
		return accelerator;
	}

	@Override
	public void setAccelerator(MutableAccelerator accelerator) {
		this.accelerator = accelerator;
	}

	@Override
	public MutableAcceleratorZone getAcceleratorZone() {
		return acceleratorZone;
	}

	@Override
	public void setAcceleratorZone(MutableAcceleratorZone acceleratorZone) {
		this.acceleratorZone = acceleratorZone;
	}

	@Override
	public MutableMuxCriterion getMuxCriterion() {
		return muxCriterion;
	}

	@Override
	public void setMainMuxCriterion(MutableMuxCriterion muxCriterion) {
		this.muxCriterion = muxCriterion;
	}

	@Override
	public Boolean getCycleBound() {
		return cycleBound;
	}

	@Override
	public void setCycleBound(Boolean cycleBound) {
		this.cycleBound = cycleBound;
	}

	@Override
	public List<MutableDeviceFieldInstance> getFields() {
		// A read-only view of the live list: fields added later show up in it, but callers cannot
		// add through it.
		return Collections.unmodifiableList(fields);
	}

	@Override
	public List<MutableDeviceFieldInstance> getConfigurationFields() {
		return getFields(DeviceFieldCategory.CONFIGURATION);
	}

	@Override
	public List<MutableDeviceFieldInstance> getSettingFields() {
		return getFields(DeviceFieldCategory.SETTING);
	}

	@Override
	public List<MutableDeviceFieldInstance> getAcquisitionFields() {
		return getFields(DeviceFieldCategory.ACQUISITION);
	}

	private List<MutableDeviceFieldInstance> getFields(DeviceFieldCategory category) {
		// Unlike getFields(), this collects into a new list, so later additions do not appear in
		// it. A field whose category is null falls into none of the three lists.
		return fields.stream().filter(f -> f.getCategory() == category).collect(Collectors.toList());
	}

	@Override
	public MutableDeviceFieldInstance getField(String fieldName) {
		// Linear scan in insertion order: the first field whose name equals fieldName wins, and
		// null is returned when none matches.
		for (MutableDeviceFieldInstance field : fields) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	@Override
	public void addField(MutableDeviceFieldInstance field) {
		fields.add(field);
	}

	@Override
	public Map<MutableEventInstance, MutableEventConfig<?>> getEventMappings() {
		// A read-only view whose iteration order is the order in which keys were first inserted,
		// so keys set by the constructor follow the class's event order.
		return Collections.unmodifiableMap(eventMappings);
	}

	@Override
	public void setEventMapping(MutableEventInstance event, MutableEventConfig<?> config) {
		// MutableEventInstanceImpl keeps Object equality, so its keys match by identity. Putting
		// an existing event replaces its configuration in place, a new event is appended at the
		// end, and a null configuration marks the event as unmapped.
		eventMappings.put(event, config);
	}
}
