package cern.fesa.model.instance;

import java.util.List;

/**
 * The data of one timing domain of a class instance: fields owned by no device and timing fields.
 */
public interface TimingDomainDataInstance {

	/** Returns the timing-domain name. */
	String getName();

	/** Returns the ordinary fields in order. */
	List<? extends DeviceFieldInstance> getFields();

	/** Returns the timing fields in order. */
	List<? extends TimingFieldInstance> getTimingFields();
}
