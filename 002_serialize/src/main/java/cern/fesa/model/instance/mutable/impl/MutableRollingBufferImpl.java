package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.mutable.MutableRollingBuffer;

/**
 * A rolling buffer held in memory.
 */
public class MutableRollingBufferImpl implements MutableRollingBuffer {

	/**
	 * There is no range check: zero or negative depths are kept as given.
	 */
	private int depth;

	/**
	 * Creates a buffer of the given depth.
	 */
	public MutableRollingBufferImpl(int depth) {
		this.depth = depth;
	}

	@Override
	public int getDepth() {
		return depth;
	}

	@Override
	public void setDepth(int depth) {
		this.depth = depth;
	}
}
