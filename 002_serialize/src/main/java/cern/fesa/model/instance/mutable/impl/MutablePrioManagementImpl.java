/*
 * Keeps three separate, ordered groups of thread settings: concurrency-layer, common event-source
 * and common management. Each group is only appended to by its own add method. Each getter returns
 * a read-only view of one group. Nothing is removed, and duplicates and nulls are kept.
 */
package cern.fesa.model.instance.mutable.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cern.fesa.model.instance.mutable.MutablePrioManagement;
import cern.fesa.model.instance.mutable.MutableThread;

/**
 * Thread priorities of the deploy-unit scope held in memory; the three groups start empty.
 */
public class MutablePrioManagementImpl implements MutablePrioManagement {

	/**
	 * Each group is a separate list, so adding to one never changes the others.
	 */
	private final List<MutableThread> concurrencyLayerThreads = new ArrayList<>();
	private final List<MutableThread> commonEventSourceThreads = new ArrayList<>();
	private final List<MutableThread> commonManagementThreads = new ArrayList<>();

	@Override
	public List<MutableThread> getConcurrencyLayerThreads() {
		// The view reflects later additions; attempts to change it throw
		// UnsupportedOperationException.
		return Collections.unmodifiableList(concurrencyLayerThreads);
	}

	@Override
	public List<MutableThread> getCommonEventSourceThreads() {
		return Collections.unmodifiableList(commonEventSourceThreads);
	}

	@Override
	public List<MutableThread> getCommonManagementThreads() {
		return Collections.unmodifiableList(commonManagementThreads);
	}

	/**
	 * Appends to the end, so thread settings keep the order in which they were added.
	 */
	@Override
	public void addConcurrencyLayerThread(MutableThread thread) {
		concurrencyLayerThreads.add(thread);
	}

	@Override
	public void addCommonEventSourceThread(MutableThread thread) {
		commonEventSourceThreads.add(thread);
	}

	@Override
	public void addCommonManagementThread(MutableThread thread) {
		commonManagementThreads.add(thread);
	}
}
