package cern.fesa.model.instance.util;

/**
 * The kind of a multi-dimensional field.
 */
public enum MultiDimensionalFieldType {
	/**
	 * Nothing in the shown code depends on the order or names of these constants.
	 */
	ARRAY,
	FUNCTION
}
