package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.DeviceId;

/**
 * The database ID of an editable device.
 */
public interface MutableDeviceId extends DeviceId {
}
