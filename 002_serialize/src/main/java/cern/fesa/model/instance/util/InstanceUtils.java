package cern.fesa.model.instance.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import cern.fesa.model.instance.DeviceFieldInstance;
import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.FesaClassInstance;
import cern.fesa.model.instance.GlobalDeviceInstance;
import cern.fesa.model.instance.mutable.MutableDeviceFieldInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableDimension;
import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.model.instance.mutable.MutableFieldInstance;
import cern.fesa.model.instance.mutable.MutableMultiDimFieldInstance;
import cern.fesa.model.instance.mutable.MutableStructuredDeviceField;
import cern.fesa.model.instance.mutable.MutableTimingDomainDataInstance;
import cern.fesa.model.instance.mutable.MutableTimingFieldInstance;
import cern.fesa.model.instance.mutable.impl.MutableAcceleratorImpl;
import cern.fesa.model.instance.mutable.impl.MutableAcceleratorZoneImpl;
import cern.fesa.model.instance.mutable.impl.MutableDeviceFieldInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableDeviceInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableDimensionImpl;
import cern.fesa.model.instance.mutable.impl.MutableMultiDimFieldInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableMuxCriterionImpl;
import cern.fesa.model.instance.mutable.impl.MutableStructuredDeviceFieldImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingDomainImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingFieldInstanceImpl;

/**
 * Lookups and copies of instance-model objects used by the instance editor.
 */
public final class InstanceUtils {

	/** Title of the instance editor's dialogs. */
	public static final String FESA_INSTANCE = "FESA Instance";

	/**
	 * No instances are made; the class has only static members.
	 */
	private InstanceUtils() {
	}

	/**
	 * Returns the device of the class instance with the given name, the global device included,
	 * or null when there is none.
	 */
	public static MutableDeviceInstance getDeviceFromClass(FesaClassInstance classInstance, String name) {
		// Ordinary devices are searched before the global device, so one of them shadows a global
		// device of the same name. The cast expects the mutable implementation.
		for (DeviceInstance device : classInstance.getDeviceInstances()) {
			if (device.getName().equals(name)) {
				return (MutableDeviceInstance) device;
			}
		}
		DeviceInstance global = classInstance.getGlobalDeviceInstance();
		return global != null && global.getName().equals(name) ? (MutableDeviceInstance) global : null;
	}

	/**
	 * Copies a device into a new ordinary device of the same class, not yet added to it. The copy
	 * has its own attribute values and fields, maps each event to the same configuration, and has
	 * no database ID. Dimensions bound to a field of the device are bound to the copy's field of
	 * the same name.
	 */
	public static MutableDeviceInstance cloneDevice(MutableDeviceInstance device) {
		// The copy keeps the source's name. If it is added unchanged, the class holds two devices
		// of that name, and getDeviceFromClass returns the first.
		MutableDeviceInstance clone = new MutableDeviceInstanceImpl(device.getName(), device.getFesaClassInstance());
		clone.setState(device.getState());
		clone.setDescription(device.getDescription());
		clone.setCycleBound(device.getCycleBound());
		// These are new value objects, so editing the copy's timing domain, accelerator, zone or
		// criterion leaves the source's unchanged.
		if (device.getTimingDomain() != null) {
			clone.setTimingDomain(new MutableTimingDomainImpl(device.getTimingDomain().getValue()));
		}
		if (device.getAccelerator() != null) {
			clone.setAccelerator(new MutableAcceleratorImpl(device.getAccelerator().getValue()));
		}
		if (device.getAcceleratorZone() != null) {
			clone.setAcceleratorZone(new MutableAcceleratorZoneImpl(device.getAcceleratorZone().getValue()));
		}
		if (device.getMuxCriterion() != null) {
			clone.setMainMuxCriterion(new MutableMuxCriterionImpl(device.getMuxCriterion().getValue()));
		}
		// Collects copied dimensions that must point at a field of the copy, each keyed to that
		// field's name.
		Map<MutableDimension, String> dimFieldRefs = new HashMap<>();
		for (MutableDeviceFieldInstance field : device.getFields()) {
			clone.addField(cloneDeviceField(field, clone, dimFieldRefs));
		}
		// Runs only after every field is added, since a dimension may name a field that comes
		// later in the list.
		for (Map.Entry<MutableDimension, String> entry : dimFieldRefs.entrySet()) {
			entry.getKey().setField(clone.getField(entry.getValue()));
		}
		// Events and configurations are shared, not copied: both devices map to the same objects.
		for (Map.Entry<MutableEventInstance, MutableEventConfig<?>> mapping : device.getEventMappings().entrySet()) {
			clone.setEventMapping(mapping.getKey(), mapping.getValue());
		}
		return clone;
	}

	/**
	 * Copies a timing field (name, value and reference) into a new field of the given timing-domain
	 * data, not yet added to it.
	 */
	public static MutableTimingFieldInstance cloneTimingField(MutableTimingFieldInstance field, MutableTimingDomainDataInstance owner) {
		MutableTimingFieldInstance clone = new MutableTimingFieldInstanceImpl(field.getName(), field.getValueAsString());
		clone.setIdRef(field.getIdRef());
		// Sets the owner only. The caller adds the field to the owner's list.
		clone.setTimingDomainData(owner);
		return clone;
	}

	/**
	 * Copies a plain, multi-dimensional or structured field into a new field of the given device
	 * (null for timing-domain data), keeping category, value, reference, type and attributes; a
	 * structured field has no value.
	 * Fixed sizes and references to global-device fields are copied; a dimension bound to any
	 * other field becomes a new empty dimension, put in dimFieldRefs with the name of that field
	 * for the caller to bind once all fields exist.
	 */
	public static MutableDeviceFieldInstance cloneDeviceField(MutableDeviceFieldInstance field, MutableDeviceInstance device,
			Map<MutableDimension, String> dimFieldRefs) {
		MutableDeviceFieldInstance clone;
		if (field instanceof MutableMultiDimFieldInstance) {
			MutableMultiDimFieldInstance multiDim = (MutableMultiDimFieldInstance) field;
			MutableMultiDimFieldInstance multiDimClone = new MutableMultiDimFieldInstanceImpl(field.getName(), field.getValueAsString(),
					field.getCategory(), device, multiDim.getFieldType());
			// An empty slot stays empty. A present one goes through cloneDimension.
			for (Optional<MutableDimension> slot : multiDim.getDimensions()) {
				multiDimClone.addDimension(slot.map(d -> cloneDimension(d, dimFieldRefs)));
			}
			clone = multiDimClone;
		} else if (field instanceof MutableStructuredDeviceField) {
			MutableStructuredDeviceField struct = (MutableStructuredDeviceField) field;
			MutableStructuredDeviceField structClone = new MutableStructuredDeviceFieldImpl(field.getName(), field.getCategory(), device);
			// Attributes are copied one by one, so the copy holds its own map and setting one
			// leaves the source unchanged.
			for (String attribute : struct.getAttributes()) {
				structClone.setAttribute(attribute, struct.getValue(attribute));
			}
			clone = structClone;
		} else {
			// Any other field type is copied as a plain field of name, value and category.
			clone = new MutableDeviceFieldInstanceImpl(field.getName(), field.getValueAsString(), field.getCategory(), device);
		}
		// The reference is copied for all three kinds of field.
		clone.setIdRef(field.getIdRef());
		return clone;
	}

	private static MutableDimension cloneDimension(MutableDimension dimension, Map<MutableDimension, String> dimFieldRefs) {
		Optional<MutableFieldInstance> field = dimension.getField();
		if (field.isPresent()) {
			// A dimension bound to a global-device field keeps that same field, since the global
			// device is not copied.
			if (field.get() instanceof DeviceFieldInstance && ((DeviceFieldInstance) field.get()).getDeviceInstance() instanceof GlobalDeviceInstance) {
				return new MutableDimensionImpl(field.get());
			}
			// Example: a dimension bound to the source's field "size" becomes empty here, and
			// dimFieldRefs maps it to "size". cloneDevice later binds it to the copy's "size".
			MutableDimension clone = new MutableDimensionImpl();
			dimFieldRefs.put(clone, field.get().getName());
			return clone;
		}
		// When there is no field, only a non-null fixed size is copied. Otherwise the new
		// dimension is left as constructed.
		MutableDimension clone = new MutableDimensionImpl();
		if (dimension.getDimension() != null) {
			clone.setDimension(dimension.getDimension());
		}
		return clone;
	}
}
