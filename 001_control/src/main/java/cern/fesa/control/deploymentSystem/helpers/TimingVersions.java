package cern.fesa.control.deploymentSystem.helpers;

/**
 * Catalogue entry for one version of the timing software, with the script a FEC links to run it.
 */
public class TimingVersions {

	private final String timingVersion;
	private final String linkName;
	private final String script;
	/**
	 * All fields are final. Link name and description have no getters in this class.
	 */
	private final String description;

	/**
	 * Creates the entry as read from the attributes name, link_name, script and description.
	 */
	public TimingVersions(String timingVersion, String linkName, String script, String description) {
		this.timingVersion = timingVersion;
		this.linkName = linkName;
		this.script = script;
		this.description = description;
	}

	/**
	 * Returns the name of the timing version.
	 */
	public String getTimingVersion() {
		// This value is what the info file stores as the FEC's timing-version attribute.
		return timingVersion;
	}

	/**
	 * Returns the path of the script a FEC links to.
	 */
	public String getScript() {
		return script;
	}
}
