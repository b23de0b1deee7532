package cern.fesa.model.instance;

/**
 * The information block of an instantiation unit. Any value may be null.
 */
public interface Information {

	/** Returns the deploy-unit name. */
	String getDeployUnitName();

	/** Returns the deploy-unit version. */
	String getDeployUnitVersion();

	/** Returns the front-end computer name, or null when the file has none. */
	String getFecName();

	/** Returns the server name. */
	String getServerName();

	/** Returns the creation time in epoch milliseconds (minute precision in the file). */
	Long getTimestamp();

	/** Returns the framework version. */
	String getFesaVersion();
}
