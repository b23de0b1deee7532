package cern.fesa.model.instance;

/**
 * The single global device of a class instance.
 */
public interface GlobalDeviceInstance extends DeviceInstance {
}
