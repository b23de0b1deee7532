/*
 * Catalogue of string constants: repository states, project folder names, file extensions,
 * preference keys, delivery paths with ${...} markers, configuration file names and service base
 * URLs. Nothing is computed here except RUN_SCRIPT_NAME, which is concatenated from other
 * constants at class initialisation. Nothing here replaces the ${...} markers.
 */
package cern.fesa.control.configuration;

public class LabConstants {
	
	/**
	 * Starting values of LabParameters.INSTALL_COMMAND and INSTALL_GROUP.
	 */
	public static final String INSTALL_COMMAND_DEFAULT = "install -m 664 -g fesa";
	/**
	 * The group fesa also appears inside the -g option of INSTALL_COMMAND_DEFAULT; the two strings
	 * are independent, so changing one leaves the other as it is.
	 */
	public static final String INSTALL_GROUP_DEFAULT = "fesa";

	
	public static final String STATE_DEVELOPMENT = "Development";
	public static final String STATE_INTEGRATION = "Integration";
	public static final String STATE_PRODUCTION = "Production";
	public static final String STATE_INUSE = "inUse";

	
	public static final String TEST_FOLDER = "test";
	public static final String SRC_FOLDER = "src";
	public static final String GENERATED_FOLDER = "generated";
	public static final String XML_FOLDER = "xml";
	public static final String CPP_FOLDER = "cpp";
	public static final String DOC_FOLDER = "docs";
	public static final String COMMON_FOLDER = "Common";
	public static final String USERCODE_FOLDER = "UserCode";
	public static final String GENERATED_CODE_FOLDER = "GeneratedCode";
	public static final String RT_FOLDER = "RealTime";
	public static final String SERVER_FOLDER = "Server";
	
	public static final String BUILD_FOLDER = "build";
	public static final String BIN_FOLDER = "bin";
	
	public static final String LIBRARY_NAME = "lib";
	/**
	 * Prefix and suffix of a class library file name; with a class named Foo between them the name
	 * reads libfesa-class-Foo.a.
	 */
	public static final String FESA_LIBRARY_NAME = "libfesa-class-";
	public static final String FESA_LIBRARY_EXTENSION = ".a";

	

	
	public static final String CPU_64BIT = "x86_64";
	
	public static final String EXECUTABLE = "executable";
	public static final String EXECUTABLE_RT = "rt";
	public static final String EXECUTABLE_SERVER = "server";
	public static final String EXECUTABLE_MIXED = "mixed";
	
	public static final String DESIGN_EXTENSION = ".design";
	public static final String DEPLOY_EXTENSION = ".deploy";
	public static final String INSTANCE_EXTENSION = ".instance";
	public static final String XML_EXTENSION = ".xml";
	public static final String H_EXTENSION = ".h";
	public static final String CPP_EXTENSION = ".cpp";
	public static final String HTML_EXTENSION = ".html";
	public static final String SCRIPT_EXTENSION = ".sh";
	
	/**
	 * Unlike the extensions above, this has no leading dot, so appended to a base name Foo it
	 * gives Foomsg.h.
	 */
	public static final String MSGH_EXTENSION = "msg.h";
	
	
	
	/**
	 * Apart from PREF_HIGHLIGHT_SELECTED_ENVIRONMENT, which has no LabParameters field of that
	 * name, each key's value equals the name of a LabParameters field. The exception is
	 * PREF_USE_RT_FUNCTIONALITY_ON_FEC, whose value keeps the PREF_ prefix while the field is
	 * USE_RT_FUNCTIONALITY_ON_FEC.
	 */
	public static final String PREF_DONT_CHECK_REPOSITORY = "DONT_CHECK_REPOSITORY";
	public static final String PREF_DONT_GENERATE_SOURCES = "DONT_GENERATE_SOURCES";
	public static final String PREF_DONT_COMPILE_SOURCES = "DONT_COMPILE_SOURCES";
	public static final String PREF_USE_RT_FUNCTIONALITY_ON_FEC = "PREF_USE_RT_FUNCTIONALITY_ON_FEC";
	public static final String PREF_EXPORT_TO_DATABASE = "EXPORT_TO_DATABASE";
	public static final String PREF_HIGHLIGHT_SELECTED_ENVIRONMENT = "HIGHLIGHT_SELECTED_ENVIRONMENT";
	public static final String PREF_INSTALL_COMMAND = "INSTALL_COMMAND";
	public static final String PREF_INSTALL_GROUP = "INSTALL_GROUP";
	
	public static final String PREF_ALLOW_INVALID_CLASS_TEMPLATES = "ALLOW_INVALID_CLASS_TEMPLATES";
	public static final String PREF_FORMAT_DESIGN_DOCUMENTS_ON_SAVE = "FORMAT_DESIGN_DOCUMENTS_ON_SAVE";
	public static final String PREF_VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = "VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL";
	public static final String PREF_VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS = "VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS";
	public static final String PREF_VALIDATION_RESULTS_ON_FESA_CONSOLE = "VALIDATION_RESULTS_ON_FESA_CONSOLE";
	

	/**
	 * Marker names used inside ${...} in the paths below. CLASS_NAME, CLASS_VERSION and
	 * FESA_VERSION must stay equal to the marker text, because the paths spell the markers out
	 * literally instead of building them from these constants.
	 */
	public static final String DELIVERY_PATH_CPU = "CPU";
	public static final String DELIVERY_PATH_FESA_RELEASE = "FESA_RELEASE";
	public static final String DELIVERY_PATH_FESA_VERSION = "FESA_VERSION";
	public static final String DELIVERY_PATH_FESA_CLASS_NAME = "CLASS_NAME";
	public static final String DELIVERY_PATH_FESA_CLASS_VERSION = "CLASS_VERSION";
	public static final String DELIVERY_PATH_STATE = "STATE";


	
	public static final String CLASS_DELIVERY_PATH = "/common/export/fesa/fesa-equipment/";
	
	/**
	 * The four class folders repeat the CLASS_DELIVERY_PATH prefix literally and then add
	 * ${CLASS_NAME}/${CLASS_VERSION}; only the include folder adds a subdirectory. With class X at
	 * version 1.0, the library folder ends in X/1.0 and the include folder ends in X/1.0/include.
	 */
	public static final String INCLUDES_CLASS_FOLDER = "/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}/include";
	public static final String LIBS_CLASS_FOLDER = "/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}";
	public static final String XML_CLASS_FOLDER = "/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}";
	
	public static final String INHERITANCE_FOLDER = "/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}";
	
	public static final String EXPORT4FEC_DATA_FOLDER_BASE = "/common/fesadata/";
	public static final String EXPORT4FEC_FOLDER_BASE = "/common/export/fesa/";
	public static final String EXPORT4FEC_FOLDER_LOCAL = "local";
					
	public static final String FESA_CFG_FILE_LOCATION = "/${FESA_VERSION}/";

	/**
	 * Both start with the same global configuration directory. The message file location appends
	 * the FESA version with no trailing slash, while FESA_CFG_LOCATION ends in one.
	 */
	public static final String FESA_MSG_FILE_LOCATION = "/common/export/fesa/global/etc/fesa/${FESA_VERSION}";
	public static final String FESA_CFG_LOCATION = "/common/export/fesa/global/etc/fesa/";

	
	public static final String FESA_RDA_CFG_FILE_NAME = "cmw.cfg";
	public static final String FESA_LOG_CFG_FILE_NAME = "log.cfg";
	public static final String FESA_FEC_CFG_FILE_NAME = "fesa.fec.cfg";
	public static final String FESA_MSG_FILE_NAME = "messages.cfg";
	public static final String FESA_MSG_GSI_FILE_NAME = "messagesLab.cfg";
	public static final String FESA_INSTANCE_FILE_NAME_PREFIX = "DeviceData_";
	
	public static final String DEPLOYUNIT_NAME_REPLACEMENT = "DU_NAME"; 
	public static final String DEPLOYUNIT_EXECUTABLE_REPLACEMENT = "EXECUTABLE";
	
	public static final String RUN_SCRIPT_TEMPLATE ="lab/deployment/LabRunScript.xsl";
	public static final String RUN_SCRIPT_NAME_PREFIX = "startManually_";
	/**
	 * Built once as startManually_${DU_NAME}${EXECUTABLE}.sh with the two markers side by side. If
	 * DU_NAME became Unit and EXECUTABLE became _R, the name would read startManually_Unit_R.sh.
	 */
	public static final String RUN_SCRIPT_NAME = RUN_SCRIPT_NAME_PREFIX + "${" + DEPLOYUNIT_NAME_REPLACEMENT + "}" + "${" + DEPLOYUNIT_EXECUTABLE_REPLACEMENT + "}" + SCRIPT_EXTENSION;
	public static final String EXECUTABLE_RT_NAME = "_R";
	public static final String EXECUTABLE_SERVER_NAME = "_S";
	public static final String EXECUTABLE_MIXED_NAME = "_M";


	/**
	 * Same values as the FESA_-prefixed file names above, except FEC_CFG_FILE_NAME, which is
	 * fesa.cfg rather than fesa.fec.cfg.
	 */
	public static final String RDA_CFG_FILE_NAME = "cmw.cfg";
	public static final String LOG_CFG_FILE_NAME = "log.cfg";
	public static final String FEC_CFG_FILE_NAME = "fesa.cfg";
	public static final String MSG_FILE_NAME = "messages.cfg";
	public static final String MSG_GSI_FILE_NAME = "messagesLab.cfg";
	
	public static final String PROJECT_FILE = ".project";
	public static final String CDT_PROJECT_FILE = ".cproject";

	
	public final static String FESA_CLASS_DOCUMENTATION_LOCATION = "https://docs.example/dav/fesa/classes/";

	
	public static final String FEC_DEVELOPMENT_STATE_FILE_NAME = "DEV_FEC";	
	public static final String FEC_VERSION_FILE = "FESA_software.versions";

	
	public static final String FEX_ZIP_FILE_LOCATION = "/common/usr/fesa/htdocs/fex";
	public static final String BASE_URL_INT_DB="https://db-int.example/";
	public static final String BASE_URL_PRO_DB="https://db-pro.example/";
	public static final String URL_FESA_CLASS_DESIGNS_V1 = "fesa/client/v1/equipment-model/";
	public static final String URL_FESA_DEPLOYUNIT_DESIGNS_V1 = "fesa/client/v1/deploy-unit/";
	

}
