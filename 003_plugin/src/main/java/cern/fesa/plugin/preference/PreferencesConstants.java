package cern.fesa.plugin.preference;

/**
 * 
 * This class keeps track of keys for persistence.
 */
public class PreferencesConstants {
	/**
	 * The stored key text matches the constant's own name.
	 */
	public static final String PREF_GRAPHICAL_EDITOR_AS_DEFAULT = "PREF_GRAPHICAL_EDITOR_AS_DEFAULT";
}
