/*
 * Registers default values in the plugin's preference store for editor validation, editor colours,
 * documentation linking, environment highlighting, resource settings, build threads and logging.
 * Under JFace rules a default is only returned for a key the user has not stored a value of their
 * own for.
 */
package cern.fesa.plugin.preference;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabConstants;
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
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		prefs.setDefault(EditorPreferencePage.VALIDATE_ON_SAVE, true);
		prefs.setDefault(EditorPreferencePage.VALIDATE_AT_OPENING, false);
		// Each colour is kept as three separate integer keys, one per channel, because the store
		// holds only primitive and string values; the same dflt variable is reused for the content
		// colour below.
		RGB dflt = EditorPreferencePage.DEFAULT_EDITABLE;
		prefs.setDefault(EditorPreferencePage.EDITABLE_COLOR_R,
				dflt.red);
		prefs.setDefault(EditorPreferencePage.EDITABLE_COLOR_G,
				dflt.green);
		prefs.setDefault(EditorPreferencePage.EDITABLE_COLOR_B,
				dflt.blue);
		dflt = EditorPreferencePage.DEFAULT_CONTENT;
		prefs.setDefault(EditorPreferencePage.CONTENT_COLOR_R,
				dflt.red);
		prefs.setDefault(EditorPreferencePage.CONTENT_COLOR_G,
				dflt.green);
		prefs.setDefault(EditorPreferencePage.CONTENT_COLOR_B,
				dflt.blue);
		prefs.setDefault(EditorPreferencePage.LINK_DOCUMENTATION, true);
		prefs.setDefault(EditorPreferencePage.BRING_DOCUMENTATION_TO_FRONT, false);
		prefs.setDefault(EditorPreferencePage.SHOW_GENERATED, false);
		prefs.setDefault(LabConstants.PREF_HIGHLIGHT_SELECTED_ENVIRONMENT,
				true);
		prefs.setDefault(PreferencesConstants.PREF_GRAPHICAL_EDITOR_AS_DEFAULT, true);

		// These keys are plain string literals rather than constants, so any code reading them
		// must spell them exactly the same way.
		prefs.setDefault("IS_LOCAL_FRAMEWORK", false);
		prefs.setDefault("fesaResources", "");
		prefs.setDefault("IS_LOCAL_RESOURCES", false);
		prefs.setDefault("fesaReloadResources",
				false);
		// The build thread default comes from the BuildManager service at the moment defaults are
		// initialized, so that service must already be registered with ServiceLocator by then.
		BuildManager buildManager = ServiceLocator
				.getService(BuildManager.class);
		prefs.setDefault("NB_BUILD_THREADS",
				buildManager.getDefaultNumberOfThreads());

		prefs.setDefault(LoggingPreferencePage.LOG_LEVEL, 3);
		prefs.setDefault(LoggingPreferencePage.LOG_DIRECTORY,
				LoggingPreferencePage.DEFAULT_LOG_DIRECTORY);
		prefs.setDefault(LoggingPreferencePage.CONSOLE_TO_FRONT, true);
	}
}
