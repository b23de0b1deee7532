/*
 * Groups the information block, the thread-priority settings and the class instances of an
 * instantiation unit. The information and priority objects start as fresh empty instances and can
 * be replaced whole. Class instances can only be appended, and callers read them through a
 * read-only list.
 */
package cern.fesa.model.instance.mutable.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.mutable.MutableInformation;
import cern.fesa.model.instance.mutable.MutableInstantiationUnit;
import cern.fesa.model.instance.mutable.MutablePrioManagement;

/**
 * An instantiation unit held in memory; it starts with empty information, no thread and no class.
 */
public class MutableInstantiationUnitImpl implements MutableInstantiationUnit {

	/**
	 * Starts as a new empty object, so getInformation returns null only after
	 * setInformation(null).
	 */
	private MutableInformation information = new MutableInformationImpl();
	private MutablePrioManagement prioManagement = new MutablePrioManagementImpl();
	/**
	 * Append-only through addFesaClassInstance; it keeps insertion order and accepts duplicates
	 * and nulls.
	 */
	private final List<MutableFesaClassInstance> classInstances = new ArrayList<>();

	@Override
	public MutableInformation getInformation() {
		return information;
	}

	@Override
	public void setInformation(MutableInformation information) {
		this.information = information;
	}

	@Override
	public MutablePrioManagement getPrioManagement() {
		return prioManagement;
	}

	@Override
	public void setPrioManagement(MutablePrioManagement prioManagement) {
		this.prioManagement = prioManagement;
	}

	@Override
	public List<MutableFesaClassInstance> getFesaClassInstances() {
		// A read-only view rather than a copy, so it shows instances added later, and any attempt
		// to change it throws UnsupportedOperationException.
		return Collections.unmodifiableList(classInstances);
	}

	@Override
	public void addFesaClassInstance(MutableFesaClassInstance classInstance) {
		classInstances.add(classInstance);
	}
}
