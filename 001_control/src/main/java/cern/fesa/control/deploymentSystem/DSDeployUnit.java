package cern.fesa.control.deploymentSystem;

import java.util.Objects;

/**
 * One deploy-unit version of the binary repository
 * ("&lt;repository&gt;/&lt;name&gt;/&lt;version&gt;/") selected for a FEC, in the state it is to run in
 * there: "development" units go to "&lt;name&gt;-d" on the FEC, others to "&lt;name&gt;". Two selections are
 * equal when name, version and state are.
 */
public class DSDeployUnit {

	private final String name;
	private final String version;
	private final String fesaVersion;
	private final String state;
	private final String timestamp;

	/**
	 * Creates the selection of the given unit version, built for the given framework version at the
	 * given time, to run in the given state ("development" or "production").
	 */
	public DSDeployUnit(String name, String version, String fesaVersion, String state, String timestamp) {
		this.name = name;
		this.version = version;
		this.fesaVersion = fesaVersion;
		this.state = state;
		this.timestamp = timestamp;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the version, the name of its folder in the binary repository.
	 */
	public String getVersion() {
		return version;
	}

	public String getFesaVersion() {
		return fesaVersion;
	}

	public String getState() {
		return state;
	}

	public String getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DSDeployUnit)) {
			return false;
		}
		DSDeployUnit other = (DSDeployUnit) obj;
		// Framework version and timestamp are ignored, so two builds of the same unit version in
		// the same state count as one selection.
		return Objects.equals(name, other.name) && Objects.equals(version, other.version) && Objects.equals(state, other.state);
	}

	@Override
	public int hashCode() {
		// Must use the same three fields as equals, or sets and maps of selections break.
		return Objects.hash(name, version, state);
	}
}
