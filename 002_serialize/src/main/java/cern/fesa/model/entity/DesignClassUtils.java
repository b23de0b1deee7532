package cern.fesa.model.entity;

import cern.fesa.model.entity.DesignClass.FieldCategory;
import cern.fesa.model.entity.DesignClass.PropertyCategory;
import cern.fesa.model.exception.FesaException;

/**
 * Static helpers on class designs.
 */
public final class DesignClassUtils {

	private DesignClassUtils() {
	}

	/**
	 * Returns the lab property that exposes a field of the given kind: a lab acquisition property
	 * for acquisition and configuration fields (read only), a lab setting property for setting
	 * fields.
	 *
	 * @throws FesaException if the kind is unknown (null)
	 */
	public static PropertyCategory getFieldGSIPropertyCategory(FieldCategory category) throws FesaException {
		// Null is what FieldCategory.getValue returns for an element name other than
		// configuration, setting or acquisition.
		if (category == null) {
			throw new FesaException("Only configuration, setting and acquisition fields can be exposed");
		}
		// Every kind but SETTING maps to acquisition, so configuration fields are exposed read
		// only as well.
		return category == FieldCategory.SETTING ? PropertyCategory.GSI_SETTING : PropertyCategory.GSI_ACQUISITION;
	}
}
