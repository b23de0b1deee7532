package cern.fesa.model.instance;

import java.util.List;

/**
 * A structured field: named attributes with values, kept in order.
 */
public interface StructuredDeviceField extends DeviceFieldInstance {

	/** Returns the attribute names in order. */
	List<String> getAttributes();

	/** Returns the value of the given attribute, or null when there is no such attribute. */
	String getValue(String attribute);
}
