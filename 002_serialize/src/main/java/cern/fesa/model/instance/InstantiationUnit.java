package cern.fesa.model.instance;

import java.util.List;

/**
 * An instantiation unit: the deploy-unit information, its thread priorities and the instances of
 * its classes, in file order.
 */
public interface InstantiationUnit {

	/** Returns the deploy-unit information. */
	Information getInformation();

	/** Returns the thread priorities of the deploy-unit scope. */
	PrioManagement getPrioManagement();

	/** Returns the class instances in file order. */
	List<? extends FesaClassInstance> getFesaClassInstances();
}
