package cern.fesa.plugin.preference;

import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preference page of the logging: the log level, the log directory, and whether the console comes to
 * the front when a line is written to it. The level is stored as the index of its entry, from the most
 * severe (0, FATAL) to the most verbose (5, TRACE), so the default 3 is INFO: the level of the success
 * lines the console shows in their own colour.
 */
public class LoggingPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private static final Logger LOGGER = LoggerFactory.getLogger(LoggingPreferencePage.class);

	public static final String LOG_LEVEL = "fesaLog.level";
	public static final String LOG_DIRECTORY = "fesaLog.directory";
	public static final String CONSOLE_TO_FRONT = "CONSOLE_TO_FRONT";

	/** The log directory by default: the folder "logs" of the user's home. */
	public static final String DEFAULT_LOG_DIRECTORY = System.getProperty("user.home") + File.separator + "logs";

	/**
	 * The stored level is an index into this array, so reordering it changes what every stored
	 * value means. For example, 3 is INFO.
	 */
	private static final Level[] LEVELS = { Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE };

	/** The name of the log file's appender on the root logger. */
	private static final String LOG_FILE_APPENDER = "logFile";

	private Combo level;
	private Text directory;
	private Button consoleToFront;

	/**
	 * Applies a log level (stored as its index) to log4j's root logger, and makes the file its log file
	 * in place of the one it had.
	 */
	public static void configureLogging(int levelIndex, File logFile) {
		org.apache.log4j.Logger root = LogManager.getRootLogger();
		// levelIndex must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException.
		root.setLevel(LEVELS[levelIndex]);
		// The appender is found by its name, so repeated calls replace the log file instead of
		// adding another appender.
		Appender previous = root.getAppender(LOG_FILE_APPENDER);
		if (previous != null) {
			root.removeAppender(previous);
			// Closing releases the previous file before the new one is opened.
			previous.close();
		}
		try {
			// Each line holds the date, the level padded to five characters (such as "INFO "), the
			// thread, the logger name and the message.
			FileAppender file = new FileAppender(new PatternLayout("%d %-5p [%t] %c - %m%n"), logFile.getPath());
			file.setName(LOG_FILE_APPENDER);
			root.addAppender(file);
		} catch (IOException e) {
			// On failure the root logger is left with no log file, since the previous one is
			// already removed. The other appenders keep working.
			LOGGER.error("Could not open the log file " + logFile + ": " + e.getMessage());
		}
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(Messages.get(Message.LOGGING_PREFERENCE_PAGE_DESCRIPTION));
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// Three columns: label, field, browse button. The level combo spans two columns and the
		// checkbox spans all three.
		container.setLayout(new GridLayout(3, false));

		new Label(container, SWT.NONE).setText(Messages.get(Message.LOG_LEVEL));
		level = new Combo(container, SWT.READ_ONLY);
		for (Level each : LEVELS) {
			level.add(each.toString());
		}
		level.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		new Label(container, SWT.NONE).setText(Messages.get(Message.LOG_DIRECTORY));
		directory = new Text(container, SWT.BORDER);
		directory.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browse = new Button(container, SWT.PUSH);
		browse.setText(Messages.get(Message.BROWSE));
		browse.addListener(SWT.Selection, event -> {
			DirectoryDialog dialog = new DirectoryDialog(getShell());
			dialog.setFilterPath(directory.getText());
			// Null when the dialog is cancelled, which leaves the typed directory as it was.
			String chosen = dialog.open();
			if (chosen != null) {
				directory.setText(chosen);
			}
		});

		consoleToFront = new Button(container, SWT.CHECK);
		consoleToFront.setText(Messages.get(Message.BRING_CONSOLE_TO_FRONT));
		consoleToFront.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

		IPreferenceStore prefs = getPreferenceStore();
		show(prefs.getInt(LOG_LEVEL), prefs.getString(LOG_DIRECTORY), prefs.getBoolean(CONSOLE_TO_FRONT));
		return container;
	}

	private void show(int levelIndex, String logDirectory, boolean toFront) {
		level.select(levelIndex);
		directory.setText(logDirectory);
		consoleToFront.setSelection(toFront);
	}

	/**
	 * Stores the values, and applies the level and the directory to the logging at once.
	 */
	@Override
	public boolean performOk() {
		IPreferenceStore prefs = getPreferenceStore();
		// The index is stored, not the level's name. See LEVELS.
		prefs.setValue(LOG_LEVEL, level.getSelectionIndex());
		prefs.setValue(LOG_DIRECTORY, directory.getText());
		// written as a boolean, so the console's listener receives a Boolean
		prefs.setValue(CONSOLE_TO_FRONT, consoleToFront.getSelection());
		Activator.getDefault().configureLogging();
		return true;
	}

	@Override
	protected void performDefaults() {
		IPreferenceStore prefs = getPreferenceStore();
		// This only shows the defaults; nothing is stored until performOk.
		show(prefs.getDefaultInt(LOG_LEVEL), prefs.getDefaultString(LOG_DIRECTORY), prefs.getDefaultBoolean(CONSOLE_TO_FRONT));
		super.performDefaults();
	}
}
