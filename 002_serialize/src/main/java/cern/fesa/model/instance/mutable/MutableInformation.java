package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.Information;

/**
 * An editable information block.
 */
public interface MutableInformation extends Information {

	/** Sets the deploy-unit name. */
	void setDeployUnitName(String deployUnitName);

	/** Sets the deploy-unit version. */
	void setDeployUnitVersion(String deployUnitVersion);

	/** Sets the front-end computer name. */
	void setFecName(String fecName);

	/** Sets the server name. */
	void setServerName(String serverName);

	/** Sets the creation time in epoch milliseconds. */
	void setTimestamp(Long timestamp);

	/** Sets the framework version. */
	void setFesaVersion(String fesaVersion);
}
