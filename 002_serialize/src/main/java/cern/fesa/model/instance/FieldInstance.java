package cern.fesa.model.instance;

/**
 * A field with a value; the name is the element name in the file.
 */
public interface FieldInstance {

	/** Returns the field name. */
	String getName();

	/** Returns the design reference, or null when the file has none. */
	String getIdRef();

	/** Returns the value as text, or null when there is none. */
	String getValueAsString();
}
