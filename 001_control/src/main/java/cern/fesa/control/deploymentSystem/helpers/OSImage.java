package cern.fesa.control.deploymentSystem.helpers;

/**
 * Catalogue entry for one OS image a FEC boots: the image's PXE configuration, linked from the
 * FEC's PXE entry.
 */
public class OSImage {

	private final String name;
	private final String linkName;
	private final String script;
	/**
	 * All fields are final, so an entry never changes after it is read.
	 */
	private final String description;

	/**
	 * Creates the entry as read from the attributes name, link_name, script and description.
	 */
	public OSImage(String name, String linkName, String script, String description) {
		this.name = name;
		this.linkName = linkName;
		this.script = script;
		this.description = description;
	}

	/**
	 * Returns the name of the image, also the file name of its PXE configuration.
	 */
	public String getName() {
		// This name is what the info file stores as the FEC's os-image attribute.
		return name;
	}

	public String getLinkName() {
		return linkName;
	}

	/**
	 * Returns the path of the image's PXE configuration.
	 */
	public String getScript() {
		return script;
	}
}
