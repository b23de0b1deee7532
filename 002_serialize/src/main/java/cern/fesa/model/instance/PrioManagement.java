package cern.fesa.model.instance;

import java.util.List;

/**
 * The thread priorities of the deploy-unit scope, in three groups.
 */
public interface PrioManagement {

	/** Returns the concurrency-layer threads. */
	List<? extends Thread> getConcurrencyLayerThreads();

	/** Returns the common event-source threads. */
	List<? extends Thread> getCommonEventSourceThreads();

	/** Returns the common management threads. */
	List<? extends Thread> getCommonManagementThreads();
}
