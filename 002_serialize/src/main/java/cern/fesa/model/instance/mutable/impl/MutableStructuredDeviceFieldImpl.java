package cern.fesa.model.instance.mutable.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableStructuredDeviceField;
import cern.fesa.model.instance.util.DeviceFieldCategory;

/**
 * A structured field held in memory; it has no value of its own and starts with no attribute.
 */
public class MutableStructuredDeviceFieldImpl extends MutableDeviceFieldInstanceImpl implements MutableStructuredDeviceField {

	/**
	 * The map is insertion-ordered, so names come back in the order first set. Setting an
	 * attribute again replaces its value but keeps its place.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<>();

	/**
	 * Creates a structured field of the given device, or of no device when null.
	 */
	public MutableStructuredDeviceFieldImpl(String name, DeviceFieldCategory category, MutableDeviceInstance deviceInstance) {
		super(name, null, category, deviceInstance);
	}

	@Override
	public List<String> getAttributes() {
		// A copy, so attributes can be set while the names are looped over.
		return new ArrayList<>(attributes.keySet());
	}

	@Override
	public String getValue(String attribute) {
		// Returns null both for an unknown attribute and for one set to null.
		return attributes.get(attribute);
	}

	@Override
	public void setAttribute(String attribute, String value) {
		attributes.put(attribute, value);
	}
}
