package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.Thread;

/**
 * Editable priority settings of a thread.
 */
public interface MutableThread extends Thread {

	/** Sets the priority; null removes it. */
	void setPriority(Integer priority);

	/** Sets the CPU affinity mask; null removes it. */
	void setAffinity(Long affinity);

	/** Sets the design reference. */
	void setIdRef(String idRef);
}
