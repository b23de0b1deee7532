package cern.fesa.model.instance.mutable.impl;

import java.util.Optional;

import cern.fesa.model.instance.mutable.MutableDimension;
import cern.fesa.model.instance.mutable.MutableFieldInstance;

/**
 * A dimension held in memory: a fixed size, a field holding the size, or empty. It keeps the
 * identity equality of Object.
 */
public class MutableDimensionImpl implements MutableDimension {

	/**
	 * An Integer, so null can mean that no fixed size is set.
	 */
	private Integer dimension;
	private MutableFieldInstance field;

	/**
	 * Creates an empty dimension; a field may be bound later.
	 */
	public MutableDimensionImpl() {
	}

	/**
	 * Creates a dimension of fixed size.
	 */
	public MutableDimensionImpl(int dimension) {
		this.dimension = dimension;
	}

	/**
	 * Creates a dimension bound to the field that holds its size.
	 */
	public MutableDimensionImpl(MutableFieldInstance field) {
		this.field = field;
	}

	@Override
	public boolean isEmpty() {
		// A dimension can hold both a size and a field. It counts as empty only when both are
		// unset.
		return field == null && dimension == null;
	}

	@Override
	public Integer getDimension() {
		return dimension;
	}

	@Override
	public void setDimension(int dimension) {
		this.dimension = dimension;
	}

	@Override
	public void clear() {
		// Clears only the fixed size. A bound field stays, so the dimension can still be non-empty
		// afterwards.
		dimension = null;
	}

	@Override
	public Optional<MutableFieldInstance> getField() {
		return Optional.ofNullable(field);
	}

	@Override
	public void setField(MutableFieldInstance field) {
		this.field = field;
	}
}
