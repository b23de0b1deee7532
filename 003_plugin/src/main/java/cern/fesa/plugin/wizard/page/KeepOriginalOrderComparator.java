package cern.fesa.plugin.wizard.page;

import java.util.Comparator;
import java.util.List;

/**
 * Sorts list labels in the order of a given list of names (the order of the design); equal names share
 * the rank of the first one.
 */
public class KeepOriginalOrderComparator implements Comparator<Object> {

	private final List<Object> orderedNames;

	/**
	 * Creates the comparator of the given order.
	 */
	public KeepOriginalOrderComparator(List<Object> orderedNames) {
		this.orderedNames = orderedNames;
	}

	@Override
	public int compare(Object first, Object second) {
		// Names missing from the list rank -1, ahead of every listed one; e.g. for [a, b], x sorts
		// before a, and a before b.
		return Integer.compare(orderedNames.indexOf(first), orderedNames.indexOf(second));
	}
}
