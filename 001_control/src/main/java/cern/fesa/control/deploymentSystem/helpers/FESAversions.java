/*
 * Describes one FESA version. DSUtilities matches its version string against a FEC's chosen
 * version, and uses the dev and pro scripts as link targets and matches them against resolved
 * paths when reading a FEC's setup back.
 */
package cern.fesa.control.deploymentSystem.helpers;

public class FESAversions {
	
	private String FESAversion;
	private String linkName;
	private String statePro;
	private String stateDev;
	private String description;
	private String scriptDev;
	private String scriptPro;
	
	/**
	 * The constructor takes scriptPro before scriptDev and statePro before stateDev, unlike the
	 * field order, so callers must pass the arguments in this order.
	 */
	public FESAversions(String FESAversion, String linkName, String scriptPro, String scriptDev, String statePro, String stateDev, String description) {
		setFESAversion(FESAversion);
		this.linkName = linkName;
		this.scriptPro = scriptPro;
		this.scriptDev = scriptDev;
		this.statePro = statePro;
		this.stateDev = stateDev;
		this.description = description;
	}

	public String getFESAversion() {
		return FESAversion;
	}

	public void setFESAversion(String FESAversion) {
		this.FESAversion = FESAversion;
	}

	public String getLinkName() {
		return linkName;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	public String getStatePro() {
		return statePro;
	}

	public void setStatePro(String statePro) {
		this.statePro = statePro;
	}

	public String getStateDev() {
		return stateDev;
	}

	public void setStateDev(String stateDev) {
		this.stateDev = stateDev;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getScriptDev() {
		return scriptDev;
	}

	public void setScriptDev(String script) {
		this.scriptDev = script;
	}
	
	public String getScriptPro() {
		return scriptPro;
	}

	public void setScriptPro(String script) {
		this.scriptPro = script;
	}
	
}
