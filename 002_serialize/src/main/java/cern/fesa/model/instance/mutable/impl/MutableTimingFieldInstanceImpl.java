package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableTimingDomainDataInstance;
import cern.fesa.model.instance.mutable.MutableTimingFieldInstance;

/**
 * A timing field held in memory; it starts with no owning timing-domain data.
 */
public class MutableTimingFieldInstanceImpl implements MutableTimingFieldInstance {

	/**
	 * Fixed at construction, with no setter.
	 */
	private final String name;
	private String value;
	private String idRef;
	/**
	 * Set only through setTimingDomainData. The constructor leaves it null, so
	 * InstanceUtils.cloneTimingField sets it explicitly.
	 */
	private MutableTimingDomainDataInstance timingDomainData;

	/**
	 * Creates a timing field with the given value.
	 */
	public MutableTimingFieldInstanceImpl(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValueAsString() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getIdRef() {
		return idRef;
	}

	@Override
	public void setIdRef(String idRef) {
		this.idRef = idRef;
	}

	@Override
	public void setTimingDomainData(MutableTimingDomainDataInstance timingDomainData) {
		this.timingDomainData = timingDomainData;
	}
}
