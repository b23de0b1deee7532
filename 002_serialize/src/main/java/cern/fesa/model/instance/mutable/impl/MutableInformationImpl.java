/*
 * Holds six descriptive values of a deploy unit, with a getter and setter for each. There is no
 * constructor and no validation, so each value stays null until set and any setter also accepts
 * null.
 */
package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableInformation;

/**
 * An information block held in memory; every value starts null.
 */
public class MutableInformationImpl implements MutableInformation {

	private String deployUnitName;
	private String deployUnitVersion;
	private String fecName;
	private String serverName;
	/**
	 * Boxed Long rather than long, so a timestamp that was never set reads as null rather than 0.
	 */
	private Long timestamp;
	private String fesaVersion;

	@Override
	public String getDeployUnitName() {
		return deployUnitName;
	}

	@Override
	public void setDeployUnitName(String deployUnitName) {
		this.deployUnitName = deployUnitName;
	}

	@Override
	public String getDeployUnitVersion() {
		return deployUnitVersion;
	}

	@Override
	public void setDeployUnitVersion(String deployUnitVersion) {
		this.deployUnitVersion = deployUnitVersion;
	}

	@Override
	public String getFecName() {
		return fecName;
	}

	@Override
	public void setFecName(String fecName) {
		this.fecName = fecName;
	}

	@Override
	public String getServerName() {
		return serverName;
	}

	@Override
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@Override
	public Long getTimestamp() {
		return timestamp;
	}

	@Override
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String getFesaVersion() {
		return fesaVersion;
	}

	@Override
	public void setFesaVersion(String fesaVersion) {
		this.fesaVersion = fesaVersion;
	}
}
