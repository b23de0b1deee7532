package cern.fesa.model.instance.mutable.impl;

import java.util.Objects;

import cern.fesa.model.instance.mutable.MutableTimerEventConfig;
import cern.fesa.model.instance.mutable.MutableTimerEventElement;

/**
 * A timer event held in memory; equal to another timer event of the same period.
 */
public class MutableTimerEventElementImpl implements MutableTimerEventElement {

	private final MutableTimerEventConfig eventConfig;
	private Integer period;

	/**
	 * Creates a timer event of the given configuration; it does not add itself to it.
	 */
	public MutableTimerEventElementImpl(MutableTimerEventConfig eventConfig, int period) {
		// The constructor takes an int, so a new element always has a period. Only setPeriod can
		// make it null.
		this.eventConfig = eventConfig;
		this.period = period;
	}

	@Override
	public MutableTimerEventConfig getEventConfig() {
		return eventConfig;
	}

	@Override
	public Integer getPeriod() {
		return period;
	}

	@Override
	public void setPeriod(Integer period) {
		this.period = period;
	}

	/**
	 * Only the period is compared, so two timers of 1000 in different configurations are equal.
	 * setPeriod changes the hash.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof MutableTimerEventElementImpl && Objects.equals(period, ((MutableTimerEventElementImpl) o).period);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(period);
	}
}
