package cern.fesa.control.resource;

import java.io.File;

/**
 * The resource locator of the lab: it also finds the configuration files of the White Rabbit based
 * timing system, which live apart from the framework, in the timing configuration location.
 */
public class LabResourceLocator extends ResourceLocator {

	private String timingConfigurationLocation;

	public void setTimingConfigurationLocation(String timingConfigurationLocation) {
		this.timingConfigurationLocation = timingConfigurationLocation;
	}

	/**
	 * Returns the timing configuration file with the given name (it may not exist), for example
	 * "TimingConfigurationWR.xml".
	 */
	public File getTimingConfigWRResource(String fileName) {
		// While the location is unset (null), File takes the name alone, which resolves against
		// the working directory.
		return new File(timingConfigurationLocation, fileName);
	}
}
