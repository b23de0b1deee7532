package cern.fesa.model.instance;

import java.util.List;
import java.util.Optional;

import cern.fesa.model.instance.util.MultiDimensionalFieldType;

/**
 * An array or function field with its dimensions; an empty slot stands for a dimension the file
 * does not give.
 */
public interface MultiDimFieldInstance extends DeviceFieldInstance {

	/** Returns the field type. */
	MultiDimensionalFieldType getFieldType();

	/** Returns the dimension slots in order. */
	List<? extends Optional<? extends Dimension>> getDimensions();
}
