package cern.fesa.control.deploymentSystem.helpers;

/**
 * The configuration of one FEC as found on disk: the OS image it boots and the framework, timing
 * and user comfort scripts it links to. What is not configured stays null.
 */
public class FEC {

	/**
	 * The name is the only field fixed at creation. The OS, framework, timing and user comfort
	 * scripts are filled in later through the setters.
	 */
	private final String name;
	private String os;
	private String fesaVersion;
	private String timing;
	private String userComfort;

	/**
	 * Creates the FEC with nothing configured.
	 */
	public FEC(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the name of the OS image.
	 */
	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	/**
	 * Returns the framework script (production or development) the FEC links to.
	 */
	public String getFesaVersion() {
		return fesaVersion;
	}

	public void setFesaVersion(String fesaVersion) {
		this.fesaVersion = fesaVersion;
	}

	/**
	 * Returns the timing script the FEC links to.
	 */
	public String getTiming() {
		return timing;
	}

	public void setTiming(String timing) {
		this.timing = timing;
	}

	/**
	 * Returns the user comfort script the FEC links to.
	 */
	public String getUserComfort() {
		return userComfort;
	}

	public void setUserComfort(String userComfort) {
		this.userComfort = userComfort;
	}
}
