/*
 * Process-wide settings held in public static, non-final fields, starting at false or at the
 * LabConstants install defaults. Any code may overwrite them, and nothing here synchronises reads
 * or writes.
 */
package cern.fesa.control.configuration;

public class LabParameters {
	
	public static boolean DONT_CHECK_REPOSITORY = false;
	public static boolean DONT_GENERATE_SOURCES = false;
	public static boolean DONT_COMPILE_SOURCES = false;
	public static boolean USE_RT_FUNCTIONALITY_ON_FEC = false;
	public static boolean EXPORT_TO_DATABASE = false;
	public static String INSTALL_COMMAND = LabConstants.INSTALL_COMMAND_DEFAULT;
	public static String INSTALL_GROUP = LabConstants.INSTALL_GROUP_DEFAULT;
	public static boolean ALLOW_INVALID_CLASS_TEMPLATES = false;
	
	public static boolean FORMAT_DESIGN_DOCUMENTS_ON_SAVE = false;
	public static boolean VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = false;
	public static boolean VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS = false;
	public static boolean VALIDATION_RESULTS_ON_FESA_CONSOLE = false;
}
