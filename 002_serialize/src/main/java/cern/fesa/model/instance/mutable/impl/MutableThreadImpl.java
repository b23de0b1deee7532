package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableThread;

/**
 * Priority settings of a thread held in memory; priority, affinity and reference start null.
 */
public class MutableThreadImpl implements MutableThread {

	/**
	 * Fixed at construction, with no setter.
	 */
	private final String name;
	/**
	 * These are boxed so an unset priority or affinity stays null, distinct from 0. Callers must
	 * check before unboxing.
	 */
	private Integer priority;
	private Long affinity;
	private String idRef;

	/**
	 * Creates the settings of the named thread.
	 */
	public MutableThreadImpl(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Integer getPriority() {
		return priority;
	}

	@Override
	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	@Override
	public Long getAffinity() {
		return affinity;
	}

	@Override
	public void setAffinity(Long affinity) {
		this.affinity = affinity;
	}

	@Override
	public String getIdRef() {
		return idRef;
	}

	@Override
	public void setIdRef(String idRef) {
		this.idRef = idRef;
	}
}
