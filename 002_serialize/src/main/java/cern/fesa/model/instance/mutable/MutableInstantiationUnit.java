package cern.fesa.model.instance.mutable;

import java.util.List;

import cern.fesa.model.instance.InstantiationUnit;

/**
 * An editable instantiation unit.
 */
public interface MutableInstantiationUnit extends InstantiationUnit {

	/** Sets the deploy-unit information. */
	void setInformation(MutableInformation information);

	/** Sets the thread priorities of the deploy-unit scope. */
	void setPrioManagement(MutablePrioManagement prioManagement);

	/**
	 * Narrowed to editable class instances, so a whole unit can be edited from its root without
	 * casts.
	 */
	@Override
	List<MutableFesaClassInstance> getFesaClassInstances();

	/** Appends a class instance. */
	void addFesaClassInstance(MutableFesaClassInstance classInstance);
}
