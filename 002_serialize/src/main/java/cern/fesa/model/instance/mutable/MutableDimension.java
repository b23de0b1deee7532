package cern.fesa.model.instance.mutable;

import java.util.Optional;

import cern.fesa.model.instance.Dimension;

/**
 * An editable dimension. Dimensions are compared by identity, so new empty ones can be told apart
 * while their references are resolved.
 */
public interface MutableDimension extends Dimension {

	/**
	 * Narrowed to the editable field so a reference can be rebound; empty when unbound.
	 */
	@Override
	Optional<MutableFieldInstance> getField();

	/** Binds the dimension to the field that holds its size; null unbinds it. */
	void setField(MutableFieldInstance field);

	/** Sets a fixed size. */
	void setDimension(int dimension);

	/** Removes the fixed size. */
	void clear();
}
