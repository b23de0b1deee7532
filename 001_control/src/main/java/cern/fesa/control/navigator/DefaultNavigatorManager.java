package cern.fesa.control.navigator;

import cern.fesa.model.document.FesaDocument;

import java.util.Properties;

/**
 * Base of the navigator services: it holds the location of the explorer's launcher, a setting in
 * which "(FESA_VERSION)" stands for the framework version of the instance launched.
 */
public abstract class DefaultNavigatorManager implements NavigatorManager {

	/** The launcher of the explorer, with "(FESA_VERSION)" for the framework version. */
	protected String navigatorLocation;

	/**
	 * Sets the launcher of the explorer; "(FESA_VERSION)" in it stands for the framework version.
	 */
	public void setNavigatorLocation(String navigatorLocation) {
		// The location is stored as given. "(FESA_VERSION)" is not replaced here, so each launch
		// can put in its own instance's framework version.
		this.navigatorLocation = navigatorLocation;
	}

	/**
	 * Returns the properties the explorer hands to the servers of the given instance file.
	 */
	protected abstract Properties getServerProperties(FesaDocument fesaDocument);
}
