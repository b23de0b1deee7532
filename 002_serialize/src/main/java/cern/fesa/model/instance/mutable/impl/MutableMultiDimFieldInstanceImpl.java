package cern.fesa.model.instance.mutable.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableDimension;
import cern.fesa.model.instance.mutable.MutableMultiDimFieldInstance;
import cern.fesa.model.instance.util.DeviceFieldCategory;
import cern.fesa.model.instance.util.MultiDimensionalFieldType;

/**
 * An array or function field held in memory; it starts with no dimension slot.
 */
public class MutableMultiDimFieldInstanceImpl extends MutableDeviceFieldInstanceImpl implements MutableMultiDimFieldInstance {

	private final MultiDimensionalFieldType fieldType;
	/**
	 * An empty Optional marks a slot with no dimension while keeping its place in the list.
	 * cloneDeviceField copies it as an empty slot.
	 */
	private final List<Optional<MutableDimension>> dimensions = new ArrayList<>();

	/**
	 * Creates a field of the given type of the given device, or of no device when null.
	 */
	public MutableMultiDimFieldInstanceImpl(String name, String value, DeviceFieldCategory category, MutableDeviceInstance deviceInstance,
			MultiDimensionalFieldType fieldType) {
		super(name, value, category, deviceInstance);
		this.fieldType = fieldType;
	}

	@Override
	public MultiDimensionalFieldType getFieldType() {
		return fieldType;
	}

	@Override
	public List<Optional<MutableDimension>> getDimensions() {
		// This is a read-only view that follows later additions.
		return Collections.unmodifiableList(dimensions);
	}

	@Override
	public void addDimension(Optional<MutableDimension> dimension) {
		// Slots keep call order, so the first call fills slot 0. Nothing here checks the count
		// against the field type.
		dimensions.add(dimension);
	}
}
