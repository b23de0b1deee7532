/*
 * Holds one FEC's chosen configuration: OS image, FESA version, state, timing version,
 * miscellaneous item and selected deploy-units. DSUtilities reads it when storing the
 * configuration, adjusting the FEC's links and deploying units, and compares state there against
 * development and production. The FEC name is set only through the constructor and is read only by
 * print.
 */
package cern.fesa.control.deploymentSystem.helpers;

import cern.fesa.control.deploymentSystem.DSDeployUnit;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FECconfigResult {

	private static final Logger LOGGER = LoggerFactory.getLogger(FECconfigResult.class);
	
	private String fecName = "";
	private OSImage osImage;
	private FESAversions fesaVersion;
	private String state;
	private TimingVersions timingVersion;
	private Misc misc;
	/**
	 * May be null as far as print is concerned; DSUtilities iterates this set directly when
	 * deploying.
	 */
	private Set<DSDeployUnit> selectedDeployUnits;
	
	public FECconfigResult(String fecName, OSImage osImage, FESAversions fesaVersion, String state, TimingVersions timingVersion, Misc misc, Set<DSDeployUnit> selectedDeployUnits) {
		this.fecName = fecName;
		this.osImage = osImage;
		this.fesaVersion = fesaVersion;
		this.state = state;
		this.timingVersion = timingVersion;
		this.misc = misc;
		this.selectedDeployUnits = selectedDeployUnits;
	}

	public OSImage getOsImage() {
		return osImage;
	}

	public void setOsImage(OSImage osImage) {
		this.osImage = osImage;
	}

	public FESAversions getFesaVersion() {
		return fesaVersion;
	}

	public void setFesaVersion(FESAversions fesaVersion) {
		this.fesaVersion = fesaVersion;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public TimingVersions getTimingVersion() {
		return timingVersion;
	}

	public void setTimingVersion(TimingVersions timingVersion) {
		this.timingVersion = timingVersion;
	}
	
	public Misc getMisc() {
		return misc;
	}

	public void setMisc(Misc misc) {
		this.misc = misc;
	}

	public Set<DSDeployUnit> getSelectedDeployUnits() {
		return selectedDeployUnits;
	}

	public void setSelectedDeployUnits(Set<DSDeployUnit> selectedDeployUnits) {
		this.selectedDeployUnits = selectedDeployUnits;
	}

	/**
	 * Logs the configuration; osImage, fesaVersion, timingVersion and misc must be non-null, while
	 * a null deploy-unit set is logged as an empty selection.
	 */
	public void print() {
		LOGGER.info("FEC Configuration of {}: ", fecName);
		LOGGER.info("OS image: " + getOsImage().getName());
    	LOGGER.info("FESA version: " + getFesaVersion().getFESAversion());
    	LOGGER.info("Timing version: " + getTimingVersion().getTimingVersion());
    	LOGGER.info("State: " + getState());
    	getMisc().print();
    	
    	LOGGER.info("Selected deploy-units for {}", fecName);
    	if(selectedDeployUnits != null) {
    		for(DSDeployUnit du: selectedDeployUnits) {
    			LOGGER.info(du.getName() + " (" + du.getVersion() + ", " + du.getFesaVersion() + ", {}, [{}])", du.getState(), du.getTimestamp());
    		}
    	} else {
    		LOGGER.info("No deploy-units available in the selection. Nothing changed.");
    	}
	}
	
	
}
