/*
 * Lists six device attributes, each paired with a camel-case XML name that toString returns in
 * place of the constant name.
 */
package cern.fesa.model.instance.serialize.util;

public enum DeviceAttribute {
	DESCRIPTION("description"),
	TIMING_DOMAIN("timingDomain"),
	ACCELERATOR("accelerator"),
	ACCELERATOR_ZONE("acceleratorZone"),
	MAIN_MUX_CRITERION("mainMuxCriterion"),
	CYCLE_BOUND("cycleBound");
	
	private String name;
	
	private DeviceAttribute(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
