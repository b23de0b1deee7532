package cern.fesa.model.instance;

import java.util.Optional;

/**
 * The size of one dimension: a fixed size, a reference to the field that holds it, or empty.
 */
public interface Dimension {

	/** Returns true when the dimension has neither a field nor a fixed size. */
	boolean isEmpty();

	/** Returns the fixed size, or null when there is none. */
	Integer getDimension();

	/** Returns the field the size refers to, if any. */
	Optional<? extends FieldInstance> getField();
}
