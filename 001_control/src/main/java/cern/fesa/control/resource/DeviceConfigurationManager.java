package cern.fesa.control.resource;

import java.util.List;
import java.util.SortedSet;

/**
 * The device configuration of the site, read from its timing configuration: the timing domains,
 * their accelerators and accelerator zones, timing fields and FECs. The editors and the validation
 * offer and check the device configuration of instances with it.
 */
public interface DeviceConfigurationManager {

	/**
	 * Returns the accelerators of the given timing domain.
	 */
	SortedSet<String> getAccelerators(String timingDomain);

	/**
	 * Returns the timing domain of the given accelerator.
	 */
	String getTimingDomain(String accelerator);

	/**
	 * Returns the timing domains of the given accelerator, each with its code ("SIS#12").
	 */
	SortedSet<String> getTimingDomains(String accelerator);

	/**
	 * Returns the timing fields of the given timing domain.
	 */
	SortedSet<String> getTimingFields(String timingDomain);

	/**
	 * Returns the timing network of the given FEC.
	 */
	String getFecTimingNetwork(String fecName);

	/**
	 * Returns the names of the FECs.
	 */
	List<String> getFecNames();

	/**
	 * Returns the zones of the given accelerator.
	 */
	SortedSet<String> getAcceleratorZones(String acceleratorName);

	/**
	 * Returns the zones of the given accelerator in the given timing domain (with its code,
	 * "SIS#12").
	 */
	SortedSet<String> getAcceleratorZones(String acceleratorName, String timingDomain);
}
