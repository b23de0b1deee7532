/*
 * Stand-in for CDT's org.eclipse.cdt.utils.Platform, which no registry serves: only the member the plug-in
 * calls, answered by Eclipse's own org.eclipse.core.runtime.Platform.
 */
package org.eclipse.cdt.utils;

import org.osgi.framework.Bundle;

/**
 * Platform facts, as Eclipse's own {@link org.eclipse.core.runtime.Platform} gives them.
 */
public final class Platform {

	private Platform() {
	}

	/**
	 * Returns the resolved bundle with the given symbolic name, or null if there is none.
	 */
	public static Bundle getBundle(String symbolicName) {
		return org.eclipse.core.runtime.Platform.getBundle(symbolicName);
	}
}
