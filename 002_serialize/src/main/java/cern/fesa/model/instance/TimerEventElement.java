package cern.fesa.model.instance;

/**
 * A timer event of a timer configuration.
 */
public interface TimerEventElement extends EventConfigElement {

	/** Returns the period. */
	Integer getPeriod();
}
