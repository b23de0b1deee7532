package cern.fesa.plugin.preference;

import cern.fesa.control.build.BuildManager;
import cern.fesa.plugin.core.Activator;
import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.RGB;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {
	/**
	 * Initializes the default preference values.
	 */
	@Override
	public void initializeDefaultPreferences() {
		// Only defaults are set here, so values the user has stored still take precedence. The
		// colour defaults are stored as three integer channels per colour.
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		prefs.setDefault("VALIDATE_ON_SAVE", true);
		prefs.setDefault("VALIDATE_ON_OPEN", false);
		RGB dflt = EditorPreferencePage.DEFAULT_EDITABLE;
		prefs.setDefault("XML_EDITOR_COLOR_EDITABLE_R",
				dflt.red);
		prefs.setDefault("XML_EDITOR_COLOR_EDITABLE_G",
				dflt.green);
		prefs.setDefault("XML_EDITOR_COLOR_EDITABLE_B",
				dflt.blue);
		dflt = EditorPreferencePage.DEFAULT_CONTENT;
		prefs.setDefault("XML_EDITOR_COLOR_CONTENT_R",
				dflt.red);
		prefs.setDefault("XML_EDITOR_COLOR_CONTENT_G",
				dflt.green);
		prefs.setDefault("XML_EDITOR_COLOR_CONTENT_B",
				dflt.blue);
		prefs.setDefault("DISPLAY_DOCUMENTATION", true);
		prefs.setDefault("DOCUMENTATION_TO_FRONT", false);
		prefs.setDefault("SHOW_GENERATED", false);
		prefs.setDefault("HIGHLIGHT_SELECTED_ENVIRONMENT",
				true);
		prefs.setDefault(PreferencesConstants.PREF_GRAPHICAL_EDITOR_AS_DEFAULT, true);

		prefs.setDefault("IS_LOCAL_FRAMEWORK", false);
		prefs.setDefault("fesaResources", "");
		prefs.setDefault("IS_LOCAL_RESOURCES", false);
		prefs.setDefault("fesaReloadResources",
				false);
		// The build-thread default comes from the build service, so that service must already be
		// registered when the defaults are initialized.
		BuildManager buildManager = ServiceLocator
				.getService(BuildManager.class);
		prefs.setDefault("NB_BUILD_THREADS",
				buildManager.getDefaultNumberOfThreads());

		// The default log level is stored as a plain integer.
		prefs.setDefault("fesaLog.level", 3);
		prefs.setDefault("fesaLog.directory",
				LoggingPreferencePage.DEFAULT_LOG_DIRECTORY);
		prefs.setDefault("CONSOLE_TO_FRONT", true);
	}
}
