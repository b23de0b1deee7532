/*
 * Names the XML elements and attributes used when reading and writing FESA device-class
 * instantiation documents, as plain string constants with no behaviour. XmlSerializerUtils uses
 * some of them to read the name attribute of xsd declarations and to pick field and dimension
 * kinds by element name. Several values share a spelling with another constant or with a
 * DeviceAttribute name, so a rename must be checked against every use of that string.
 */
package cern.fesa.model.instance.serialize.util;

/**
 * 
 * Provides declarations of Strings related to the Instantiation
 * of device classes in xml format. 
 *
 */
public class XmlSerializerConstants {

	// Instantiation device tags
	public static final String INFORMATION_TAG = "information";
	public static final String SERVER_NAME_TAG = "server-name";
	public static final String FEC_NAME_TAG = "fec-name";
	public static final String FESA_VERSION_TAG = "fesa-version";
	public static final String DEPLOY_UNIT_NAME_TAG = "deploy-unit-name";
	public static final String DEPLOY_UNIT_VERSION_TAG = "deploy-unit-version";
	public static final String COMMON_MANAGEMENT_THREADS_TAG = "common-management-threads"; 
	public static final String CLIENT_NOTIFICATION_THREADS_TAG = "client-notification-threads";
	public static final String COMMON_EVENT_SOURCES_TAG = "common-event-sources";
	public static final String PERIOD_ATTR = "period";
	public static final String PRIO_ATTR = "prio";
	/**
	 * TIMING_DOMAIN_TAG, ACCELERATOR_TAG, ACCELERATOR_ZONE_TAG, CYCLE_BOUND_TAG,
	 * MAIN_MUX_CRITERION_TAG and DESCRIPTION_TAG hold the same strings that
	 * DeviceAttribute.toString returns, so changing one side alone makes them disagree.
	 */
	public static final String TIMING_DOMAIN_TAG = "timingDomain";
	public static final String ACCELERATOR_TAG = "accelerator";
	public static final String ACCELERATOR_ZONE_TAG = "acceleratorZone";
	public static final String ON_SUBSCRIPTION_EVENT_TAG = "on-subscription-event";
	public static final String CUSTOM_EVENT_ATTR = "custom-event";
	/**
	 * Read as the name attribute of xsd declarations when XmlSerializerUtils matches complex
	 * types, elements and attributes by name.
	 */
	public static final String NAME_ATTR = "name";
	public static final String ON_SUBSCRIPTION_TAG = "OnSubscription";
	public static final String PRIO_MANAGEMENT_TAG = "prio-management";
	public static final String CYCLE_BOUND_TAG = "cycleBound";
	public static final String CONCURRENCY_LAYERS_TAG = "concurrency-layers"; 
	public static final String MAIN_MUX_CRITERION_TAG = "mainMuxCriterion";
	/**
	 * Read from the root element of an instantiation document; getInstantiationSchemaLocation
	 * strips "file:" from its value to get a filesystem path.
	 */
	public static final String NAMESPACE_SCHEMA_LOCATION_ATTR = "xsi:noNamespaceSchemaLocation";
	
	// Instantiation event Tags
	public static final String ACQUISITION_TAG = "acquisition";
	public static final String HARDWARE_EVENT_TAG = "hardware-event";
	public static final String EVENT_CLASS_NAME_ATTR = "event-class-name";
	public static final String PROPERTY_ATTR = "property";
	public static final String CUSTOM_TAG = "Custom";
	public static final String TIMING_TAG = "Timing";
	public static final String ON_DEMAND_TAG = "OnDemand";
	public static final String TIMER_TAG = "Timer";
	public static final String TIMER_EVENT_TAG = "timer-event";
	
	// Common tags
	public static final String DESCRIPTION_TAG = "description";
	public static final String TIMING_DOMAIN_DATA_TAG = "timing-domain-data";
	public static final String CONTEXT_ATTR = "context";
	public static final String CLASSES_TAG = "classes";
	public static final String SETTING_TAG = "setting";
	/**
	 * A multi-dimensional field whose first nested element is named number-of-points or
	 * number-of-functions is built as a FUNCTION, while dim, dim1 or dim2 make it an ARRAY.
	 */
	public static final String NUMBER_OF_POINTS_TAG = "number-of-points";
	public static final String NUMBER_OF_FUNCTIONS_TAG = "number-of-functions";
	public static final String DIM_TAG = "dim";
	public static final String DIM1_TAG = "dim1";
	/**
	 * A first dimension named dim2 means no dim1 element precedes it, so the parser inserts an
	 * empty dimension first to keep dim2 in the second slot.
	 */
	public static final String DIM2_TAG = "dim2";
	public static final String DEVICE_INSTANCE_TAG = "device-instance";
	public static final String GLOBAL_INSTANCE_TAG = "global-instance";
	public static final String DEVICE_ATTR = "device";
	public static final String ID_ATTR = "ID";
	public static final String IDREF_ATTR = "idref";
	public static final String FORWARD_EVENT_TAG = "forward-event";
	public static final String TIMESTAMP_TAG = "timestamp";
	/**
	 * VALUE_ATTR, CONFIG_FIELD_NAME_REF_ATTR and GLOBAL_CONFIG_FIELD_NAME_REF_ATTR are the three
	 * attribute names parseDimensionFromXsd recognises to choose a fixed dimension, one linked to
	 * a field of this class, or one linked to a global field.
	 */
	public static final String VALUE_ATTR = "value";
	public static final String VALUE_TAG = "value";
	public static final String CONFIG_FIELD_NAME_REF_ATTR = "config-field-name-ref";
	public static final String GLOBAL_CONFIG_FIELD_NAME_REF_ATTR = "global-config-field-name-ref";
	public static final String STATE_ATTR = "state";
	public static final String DEPTH_ATTR = "depth";
	public static final String ROLLING_BUFFER_TAG = "rolling-buffer";
	public static final String DEPLOY_UNIT_TAG = "deploy-unit";
	
	// Configuration tags
	public static final String EVENT_CONFIGURATION_REF_TAG = "event-configuration-ref";
	public static final String EVENT_CONFIGURATION_TAG = "event-configuration";
	public static final String ON_DEMAND_EVENT_SOURCE_REF_TAG = "on-demand-event-source-ref";
	public static final String CONFIGURATION_TAG = "configuration";
	public static final String EVENTS_MAPPING_TAG = "events-mapping";
	/**
	 * Has the same value as EVENT_CONFIGURATION_TAG, so the two names are interchangeable at
	 * runtime.
	 */
	public static final String EVENT_CONFIGURATION_ATTR = "event-configuration";
	public static final String UNUSED_EVENT_CONFIGURATION_TAG = "unused-event-configuration";
	public static final String AFFINITY_ATTR = "affinity";
	public static final String ON_DEMAND_EVENT_SOURCES_TAG = "on-demand-event-sources";
	public static final String CUSTOM_EVENT_SOURCES_TAG = "custom-event-sources";
}
