package cern.fesa.plugin.core;

import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {

	private static final Logger LOGGER = LoggerFactory.getLogger(Activator.class);

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// Many classes look services up in static initialisers: the context is built before any of them loads.
		ServiceLocator.initialize();
		LOGGER.info("Plug-in " + context.getBundle().getSymbolicName() + " started");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static Activator getDefault() {
		return plugin;
	}
}
