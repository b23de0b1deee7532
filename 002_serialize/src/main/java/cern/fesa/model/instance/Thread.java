package cern.fesa.model.instance;

/**
 * The priority settings of one thread; the name is the element name in the file.
 */
public interface Thread {

	/** Returns the thread name. */
	String getName();

	/** Returns the priority, or null when not set. */
	Integer getPriority();

	/** Returns the CPU affinity mask, or null when not set. */
	Long getAffinity();

	/** Returns the design reference, or null when the file has none. */
	String getIdRef();
}
