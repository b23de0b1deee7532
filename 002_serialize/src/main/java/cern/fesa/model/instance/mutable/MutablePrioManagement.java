package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.PrioManagement;

/**
 * Editable thread priorities of the deploy-unit scope.
 */
public interface MutablePrioManagement extends PrioManagement {

	/** Appends a concurrency-layer thread. */
	void addConcurrencyLayerThread(MutableThread thread);

	/** Appends a common event-source thread. */
	void addCommonEventSourceThread(MutableThread thread);

	/** Appends a common management thread. */
	void addCommonManagementThread(MutableThread thread);
}
