package cern.fesa.plugin.core;

import cern.fesa.plugin.preference.LoggingPreferencePage;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activator class controls the plug-in life cycle. It applies the logging preferences to log4j;
 * the framework console joins the logging once the workbench runs ({@link ConsoleStartup}).
 */
public class Activator extends AbstractUIPlugin {

	private static final Logger LOGGER = LoggerFactory.getLogger(Activator.class);

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// Logging is configured before the services start, so their start-up messages already use
		// the chosen level and file.
		configureLogging();
		// Many classes look services up in static initialisers: the context is built before any of them loads.
		ServiceLocator.initialize();
		LOGGER.info("Plug-in " + context.getBundle().getSymbolicName() + " started");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before stopping, so getDefault() gives null from here on.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Applies the logging preferences to log4j: the level of the plug-in's logging, and its log file,
	 * named as the bundle, in the log directory.
	 */
	public void configureLogging() {
		IPreferenceStore prefs = getPreferenceStore();
		LoggingPreferencePage.configureLogging(prefs.getInt(LoggingPreferencePage.LOG_LEVEL),
				new File(prefs.getString(LoggingPreferencePage.LOG_DIRECTORY), getBundle().getSymbolicName() + ".log"));
	}

	/**
	 * Returns the shared instance.
	 */
	public static Activator getDefault() {
		// Null before start() and after stop().
		return plugin;
	}
}
