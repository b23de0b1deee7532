package cern.fesa.model.instance.mutable;

import java.util.List;
import java.util.Optional;

import cern.fesa.model.instance.MultiDimFieldInstance;

/**
 * An editable array or function field.
 */
public interface MutableMultiDimFieldInstance extends MutableDeviceFieldInstance, MultiDimFieldInstance {

	/**
	 * An empty Optional still fills a slot, so a later dimension keeps its position.
	 */
	@Override
	List<Optional<MutableDimension>> getDimensions();

	/** Appends a dimension slot; an empty slot is kept as a slot. */
	void addDimension(Optional<MutableDimension> dimension);
}
