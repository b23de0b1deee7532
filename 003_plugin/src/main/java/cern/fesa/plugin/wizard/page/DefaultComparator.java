/*
 * Compares two objects by their String.valueOf texts without case, so "b" sorts after "A".
 */
package cern.fesa.plugin.wizard.page;

import java.util.Comparator;

/**
 * Sorts list labels alphabetically, ignoring case.
 */
public class DefaultComparator implements Comparator<Object> {

	@Override
	public int compare(Object first, Object second) {
		return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(first), String.valueOf(second));
	}
}
