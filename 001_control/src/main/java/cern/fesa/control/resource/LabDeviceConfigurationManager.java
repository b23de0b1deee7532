package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.AcceleratorZones;
import cern.fesa.model.xml.Accelerators;
import cern.fesa.model.xml.TimingConfiguration;
import cern.fesa.model.xml.TimingConfigurationWhiteRabbitBasedTiming;
import cern.fesa.model.xml.TimingConfigurationWhiteRabbitBasedTimingV1;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Device configuration manager to be used in developer's lab.
 *
 */
public class LabDeviceConfigurationManager implements DeviceConfigurationManager, InitializingBean  {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceConfigurationManager.class);

	private LabResourceLocator resourceLocator;

	private static final String TIMING_CONF_FILE = "TimingConfiguration.xml";

	private static final String TIMING_CONF_WHITE_RABBIT_FILE_V1 = "TimingConfigurationWR_V1.xml";

	private static final String TIMING_CONF_WHITE_RABBIT_FILE = "TimingConfigurationWR.xml";

	private static final String HASH_TAG = "#";

	
	/**
	 * Accelerators.
	 */
	private Accelerators accelerators;
	
	/**
	 * Accelerator zones.
	 */
	private AcceleratorZones acceleratorZones;
	
	/**
	 * Timing configuration.
	 */
	private TimingConfiguration timingConfiguration;
	
	/**
	 * Timing configuration based on WR timing system.
	 */
	private TimingConfigurationWhiteRabbitBasedTiming timingConfigurationWR;

	/**
	 * Timing configuration based on WR timing system V1.
	 */
	private TimingConfigurationWhiteRabbitBasedTimingV1 timingConfigurationWR_V1;

	public void setResourceLocator(final LabResourceLocator resourceLocator) {
		this.resourceLocator = resourceLocator;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SortedSet<String> getAccelerators(String timingDomain) {
		try {
			SortedSet<String> accs = null;
			if (this.timingConfiguration != null) {
				accs = timingConfiguration.getAccelerators();
			}
			if (this.timingConfigurationWR_V1 != null) {
				if (accs != null) {
					// Merges into the set returned by the plain timing configuration, so the V1
					// accelerators are added to that same set object.
					accs.addAll(timingConfigurationWR_V1.getAccelerators());
				} else {
					accs = timingConfigurationWR_V1.getAccelerators();
				}
			}
			// Yields an empty set when neither the plain nor the WR V1 timing configuration was
			// loaded; the timing domain argument is not used.
			return accs != null ? accs : new TreeSet<String>();
		} catch (FesaException e) {
			// A read or processing failure is reported as an empty set, with nothing logged.
			return new TreeSet<String>();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTimingDomain(String accelerator) {
		try {
			return accelerators != null ? accelerators.getTimingDomain(accelerator) : null;
		} catch (FesaException e) {
			LOGGER.error("Error reading or processing accelerators file", e);
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public SortedSet<String> getTimingDomains(String accelerator) {
		try {
			// Only the WR V1 configuration is consulted; if that file was not loaded, the set is
			// empty.
			return timingConfigurationWR_V1 != null ? timingConfigurationWR_V1.getTimingDomainsInclCode(accelerator) : new TreeSet<String>();
		} catch (FesaException e) {
			LOGGER.error("Error reading or processing WR based timing configuration file V1 {}", e);
		}
		return null;
	}

	public SortedSet<String> getTimingFields(String timingDomain) {
		return new TreeSet<String>();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getFecTimingNetwork(String fecName) {
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> getFecNames() {
		return null;
	}

    /**
	 * {@inheritDoc}
	 */
	@Override
	public SortedSet<String> getAcceleratorZones(String acceleratorName) {
		try {
			// No zones are known if the WR file was absent at startup.
			SortedSet<String> accZNames = acceleratorZones != null ? acceleratorZones.getAcceleratorZoneNames(acceleratorName) : new TreeSet<String>(); 
			// An empty zone set is returned unchanged for any accelerator except "NONE"; for
			// "NONE" a fresh empty set is returned instead.
			if (!accZNames.isEmpty() || !acceleratorName.equals("NONE")) {
				return accZNames;
			} else {
				return new TreeSet<String>();
			}
		} catch (FesaException e) {
			return new TreeSet<String>();
		}
	}

    /**
	 * {@inheritDoc}
	 */
	public SortedSet<String> getAcceleratorZones(String acceleratorName, String timingDomain) {
		try {
			// The timing domain may carry a code suffix after the hash tag.
			if (timingDomain.contains(HASH_TAG) && timingConfigurationWR_V1 != null) {
				// Only the part before the first hash tag is used, so "LHC#12" looks up zones for
				// "LHC".
				String[] td = timingDomain.split(HASH_TAG);
				if (td.length > 0) {
					LOGGER.trace("Get accelerators for timing domain {}.", td[0]);
					return timingConfigurationWR_V1.getZonesPerAccelerator(acceleratorName, td[0]);
				}
			}
		} catch (FesaException e) {
			return new TreeSet<String>();
		}
		// Domains without a hash tag, or without the WR V1 file, always give an empty set.
		return new TreeSet<String>();
	}

    /**
     * Each file is optional: a missing file leaves its field null and a parse error is only
     * logged, so startup never fails on configuration content.
     */
    public void afterPropertiesSet() throws Exception {
    	// Accelerator zones.
    	try {
			// Zones and accelerators come from the same WR file that is parsed again below, so each
			// WR file read is independent and a failure in one leaves the others loaded.
			File confFile = resourceLocator.getTimingConfigWRResource(TIMING_CONF_WHITE_RABBIT_FILE);
			if (confFile.exists()) {
				acceleratorZones = new AcceleratorZones(XmlUtils.buildDocument(confFile));
				accelerators = new Accelerators(XmlUtils.buildDocument(confFile));
			} else {
				LOGGER.trace("Could not read accelerator zones from WR based timing configuration file: {}", confFile.getAbsolutePath());
			}
		} catch (Exception e) {
			LOGGER.error("Could not read accelerator zones from WR based timing configuration file: {}", e.getMessage());
		}
    	// Timing configuration.
    	try {
			File confFile = resourceLocator.getConfigurationResource(TIMING_CONF_FILE);
			if (confFile.exists()) {
				timingConfiguration = new TimingConfiguration(XmlUtils.buildDocument(confFile));
			} else {
				LOGGER.trace("Could not read timing configuration file: {}", confFile.getAbsolutePath());
			}
		} catch (Exception e) {
			LOGGER.error("Could not read timing configuration file: {}", e.getMessage());
		}
		// Timing configuration based on White Rabbit.
    	try {
			File confFile = resourceLocator.getTimingConfigWRResource(TIMING_CONF_WHITE_RABBIT_FILE);
			if (confFile.exists()) {
				timingConfigurationWR = new TimingConfigurationWhiteRabbitBasedTiming(XmlUtils.buildDocument(confFile));
			} else {
				LOGGER.trace("Could not read WR based timing configuration file: {}", confFile.getAbsolutePath());
			}
		} catch (Exception e) {
			LOGGER.error("Could not read WR based timing configuration file: {}", e.getMessage());
		}
    	// Timing configuration based on White Rabbit V1.
    	try {
			File confFile = resourceLocator.getTimingConfigWRResource(TIMING_CONF_WHITE_RABBIT_FILE_V1);
			if (confFile.exists()) {
				timingConfigurationWR_V1 = new TimingConfigurationWhiteRabbitBasedTimingV1(XmlUtils.buildDocument(confFile));
			} else {
				LOGGER.trace("Could not read WR based timing configuration file V1: {}", confFile.getAbsolutePath());
			}
		} catch (Exception e) {
			LOGGER.error("Could not read WR based timing configuration file V1: {}", e.getMessage());
		}
    }

}
