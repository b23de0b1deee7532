package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.DeviceFieldInstance;

/**
 * An editable field of a device or of timing-domain data.
 */
public interface MutableDeviceFieldInstance extends MutableFieldInstance, DeviceFieldInstance {
}
