package cern.fesa.control.instantiation;

/**
 * An instantiation unit as the configuration database holds it: the server it configures and the
 * version of the deploy unit it is stored for.
 */
public class InstantiationDefinition {

	/**
	 * No constructor or setter here assigns these fields, so the getters return null until
	 * something fills them.
	 */
	private String serverName;

	private String version;

	/**
	 * Returns the name of the server.
	 */
	public String getServerName() {
		return serverName;
	}

	/**
	 * Returns the version of the deploy unit the database holds the instance for.
	 */
	public String getVersion() {
		return version;
	}
}
