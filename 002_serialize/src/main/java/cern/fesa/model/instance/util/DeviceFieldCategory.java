package cern.fesa.model.instance.util;

/**
 * The section of a device a field belongs to.
 */
public enum DeviceFieldCategory {
	/**
	 * Declaration order sets ordinal() and the order of values(). Reordering changes both.
	 */
	CONFIGURATION,
	ACQUISITION,
	SETTING
}
