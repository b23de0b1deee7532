package cern.fesa.plugin.core;

import cern.fesa.plugin.view.ConsoleView;

import org.apache.log4j.LogManager;
import org.eclipse.ui.IStartup;

/**
 * Makes the framework console a sink of the plug-in's logging once the workbench runs: the console
 * writes through the workbench's display, which does not exist yet when the plug-in starts.
 */
public class ConsoleStartup implements IStartup {

	@Override
	public void earlyStartup() {
		ConsoleView console = new ConsoleView();
		// The console is made ready before it joins the logging, so it gets no events before it
		// can write them.
		console.initialize();
		// On the root logger it receives the events of every logger.
		LogManager.getRootLogger().addAppender(console);
	}
}
