package cern.fesa.model.instance;

import java.util.List;

/**
 * The instance of one class in an instantiation unit: its threads, rolling buffer, events,
 * devices, global device and timing-domain data.
 */
public interface FesaClassInstance {

	/** Returns the class name. */
	String getName();

	/** Returns the client-notification threads. */
	List<? extends Thread> getClientNotificationThreads();

	/** Returns the custom event-source threads. */
	List<? extends Thread> getCustomEventSourceThreads();

	/** Returns the on-demand event-source threads. */
	List<? extends Thread> getOnDemandEventSourceThreads();

	/** Returns the rolling buffer, or null when the class has none. */
	RollingBuffer getRollingBuffer();

	/** Returns the event instances in file order. */
	List<? extends EventInstance> getEventInstances();

	/** Returns the ordinary devices in order, without the global device. */
	List<? extends DeviceInstance> getDeviceInstances();

	/** Returns the global device. */
	GlobalDeviceInstance getGlobalDeviceInstance();

	/** Returns the timing-domain data in file order. */
	List<? extends TimingDomainDataInstance> getTimingDomainData();
}
