package cern.fesa.model.instance.serialize;

import static cern.fesa.model.xml.XmlUtils.getChildElements;
import static cern.fesa.model.xml.XmlUtils.getFirstChildElement;

import cern.fesa.model.instance.InstantiationUnit;
import cern.fesa.model.instance.mutable.MutableAccelerator;
import cern.fesa.model.instance.mutable.MutableAcceleratorZone;
import cern.fesa.model.instance.mutable.MutableCustomEventConfig;
import cern.fesa.model.instance.mutable.MutableDeviceFieldInstance;
import cern.fesa.model.instance.mutable.MutableDeviceId;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableDimension;
import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.model.instance.mutable.MutableFesaClassInstance;
import cern.fesa.model.instance.mutable.MutableForwardingEvent;
import cern.fesa.model.instance.mutable.MutableGlobalDeviceInstance;
import cern.fesa.model.instance.mutable.MutableInformation;
import cern.fesa.model.instance.mutable.MutableInstantiationUnit;
import cern.fesa.model.instance.mutable.MutableMultiDimFieldInstance;
import cern.fesa.model.instance.mutable.MutableMuxCriterion;
import cern.fesa.model.instance.mutable.MutableOnDemandEventConfig;
import cern.fesa.model.instance.mutable.MutableOnSubscriptionEventConfig;
import cern.fesa.model.instance.mutable.MutablePrioManagement;
import cern.fesa.model.instance.mutable.MutableRollingBuffer;
import cern.fesa.model.instance.mutable.MutableStructuredDeviceField;
import cern.fesa.model.instance.mutable.MutableThread;
import cern.fesa.model.instance.mutable.MutableTimerEventConfig;
import cern.fesa.model.instance.mutable.MutableTimingDomain;
import cern.fesa.model.instance.mutable.MutableTimingDomainDataInstance;
import cern.fesa.model.instance.mutable.MutableTimingEventConfig;
import cern.fesa.model.instance.mutable.MutableTimingFieldInstance;
import cern.fesa.model.instance.mutable.impl.MutableAcceleratorImpl;
import cern.fesa.model.instance.mutable.impl.MutableAcceleratorZoneImpl;
import cern.fesa.model.instance.mutable.impl.MutableCustomEventConfigImpl;
import cern.fesa.model.instance.mutable.impl.MutableCustomEventElementImpl;
import cern.fesa.model.instance.mutable.impl.MutableDeviceFieldInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableDeviceIdImpl;
import cern.fesa.model.instance.mutable.impl.MutableDeviceInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableDimensionImpl;
import cern.fesa.model.instance.mutable.impl.MutableEventInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableFesaClassInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableForwardingEventImpl;
import cern.fesa.model.instance.mutable.impl.MutableGlobalDeviceInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableInformationImpl;
import cern.fesa.model.instance.mutable.impl.MutableInstantiationUnitImpl;
import cern.fesa.model.instance.mutable.impl.MutableMultiDimFieldInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableMuxCriterionImpl;
import cern.fesa.model.instance.mutable.impl.MutableOnDemandEventConfigImpl;
import cern.fesa.model.instance.mutable.impl.MutableOnDemandEventElementImpl;
import cern.fesa.model.instance.mutable.impl.MutableOnSubscriptionEventConfigImpl;
import cern.fesa.model.instance.mutable.impl.MutableOnSubscriptionEventElementImpl;
import cern.fesa.model.instance.mutable.impl.MutablePrioManagementImpl;
import cern.fesa.model.instance.mutable.impl.MutableRollingBufferImpl;
import cern.fesa.model.instance.mutable.impl.MutableStructuredDeviceFieldImpl;
import cern.fesa.model.instance.mutable.impl.MutableThreadImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimerEventConfigImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimerEventElementImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingDomainDataInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingDomainImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingEventConfigImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingEventElementImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingFieldInstanceImpl;
import cern.fesa.model.instance.serialize.util.DeviceAttribute;
import cern.fesa.model.instance.serialize.util.XmlSerializerConstants;
import cern.fesa.model.instance.serialize.util.XmlSerializerUtils;
import cern.fesa.model.instance.util.DeviceFieldCategory;
import cern.fesa.model.instance.util.DeviceState;
import cern.fesa.model.instance.util.EventInstanceType;
import cern.fesa.model.instance.util.MultiDimensionalFieldType;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a mutable instantiation-unit model from a DOM document. An instance keeps the schema
 * location of the last document it deserialized, so one instance should not run two
 * deserializations at the same time.
 */
public class XmlDeserializerHelper {
	private String instanceSchemaLocation;

	/**
	 * Create Instantiation Unit with all data
	 * @param instantiationDocument Instantiation XML that shall be deserialized
	 * @return Instantiation Unit generated from passed Instantiation Document
	 */
	public InstantiationUnit deserialize(Document instantiationDocument) {
		Element instantiationUnit = instantiationDocument.getDocumentElement();
		MutableInstantiationUnit instance = new MutableInstantiationUnitImpl();

		// This must be set before any class is deserialized, because the design schema and
		// timing-field lookups read this field.
		this.instanceSchemaLocation = XmlSerializerUtils.getInstantiationSchemaLocation(instantiationDocument);

		instance.setInformation(deserializeInformation(getFirstChildElement(instantiationUnit, XmlSerializerConstants.INFORMATION_TAG)));
		Element prioElement = XmlUtils.getFirstChildElement(instantiationUnit, XmlSerializerConstants.PRIO_MANAGEMENT_TAG);
		instance.setPrioManagement(deserializePrioManagementDU(getFirstChildElement(prioElement, XmlSerializerConstants.DEPLOY_UNIT_TAG)));
		// The class list and its order come from the children of prio-management/classes, not from
		// the top-level classes element. A class that appears only under the top-level classes
		// element is never deserialized.
		List<MutableFesaClassInstance> classInstances = createClassesAndParsePrio(instance, getFirstChildElement(prioElement, XmlSerializerConstants.CLASSES_TAG));

		// All class instances are created first and populated with data afterwards
		Element classesElement = XmlUtils.getFirstChildElement(instantiationUnit, XmlSerializerConstants.CLASSES_TAG);
		// Each class is added to the unit before its content is parsed, so the unit already holds
		// the class while its devices and events are built.
		for (MutableFesaClassInstance classInstance : classInstances) {
			instance.addFesaClassInstance(classInstance);
			deserializeClass(classesElement, classInstance);
		}

		return instance;
	}

	/**
	 * Create Information Element
	 * @param information XML element containing Informationa data
	 * @return Information element
	 */
	private MutableInformation deserializeInformation(Element information) {
		// Every text element here is optional and becomes null when missing, except timestamp,
		// which must be present.
		MutableInformation impl = new MutableInformationImpl();
		Element deployUnitName = XmlUtils.getFirstChildElement(information, XmlSerializerConstants.DEPLOY_UNIT_NAME_TAG);
		Element deployUnitVersion = XmlUtils.getFirstChildElement(information, XmlSerializerConstants.DEPLOY_UNIT_VERSION_TAG);
		Element fecName = XmlUtils.getFirstChildElement(information, XmlSerializerConstants.FEC_NAME_TAG);
		Element serverName = XmlUtils.getFirstChildElement(information, XmlSerializerConstants.SERVER_NAME_TAG);
		Element timestamp = XmlUtils.getFirstChildElement(information, XmlSerializerConstants.TIMESTAMP_TAG);
		Element fesaVersion = XmlUtils.getFirstChildElement(information, XmlSerializerConstants.FESA_VERSION_TAG);

		impl.setDeployUnitName((deployUnitName == null) ? null : deployUnitName.getTextContent());
		impl.setDeployUnitVersion((deployUnitVersion == null) ? null : deployUnitVersion.getTextContent());
		impl.setFecName((fecName == null) ? null : fecName.getTextContent());
		impl.setServerName((serverName == null) ? null : serverName.getTextContent());
		Long timestampValue;
		try {
			// A missing timestamp element throws NullPointerException here, because only
			// ParseException is caught. An unparsable value falls back to the current time
			// instead.
			timestampValue = timestampStringToLong(timestamp.getTextContent());
		} catch (ParseException e) {
			timestampValue = System.currentTimeMillis(); // fall back to the current time
		}
		impl.setTimestamp(timestampValue);
		impl.setFesaVersion((fesaVersion == null) ? null : fesaVersion.getTextContent());

		return impl;
	}

	/**
	 * Parse a timestamp string so it can be used by a {@link MutableInformation}
	 * @param timestamp InstantiationUnit creation time and date as String in the pattern "dd/MM/yyyy HH:mm".
	 * @return Long value of provided timestamp string.
	 * @throws ParseException if the string does not match the pattern
	 */
	private long timestampStringToLong(String timestamp) throws ParseException {
		// The pattern has minute precision, the result is the epoch time in milliseconds.
		Date date = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(timestamp);
		// For example, "05/03/2021 14:30" parses in the JVM default time zone to that minute, with
		// seconds and milliseconds at zero.
		return date.getTime();
	}

	/**
	 * Create prio management data of deploy unit scope
	 * @param prio Prio element XML data
	 * @return Prio management with deploy unit data
	 */
	private MutablePrioManagement deserializePrioManagementDU(Element prio) {
		// Always returns a PrioManagement object, never null, so callers need no null check.
		MutablePrioManagement prioManagement = new MutablePrioManagementImpl();

		if (prio == null) {
			// if there is no 'prio' element, return the empty PrioManagement object
			return prioManagement;
		}

		// Each of the three groups is optional, because parseThreads returns an empty list for a
		// null element.
		for (MutableThread thread : parseThreads(getFirstChildElement(prio, XmlSerializerConstants.CONCURRENCY_LAYERS_TAG)))
			prioManagement.addConcurrencyLayerThread(thread);

		for (MutableThread thread : parseThreads(getFirstChildElement(prio, XmlSerializerConstants.COMMON_EVENT_SOURCES_TAG)))
			prioManagement.addCommonEventSourceThread(thread);

		for (MutableThread thread : parseThreads(getFirstChildElement(prio, XmlSerializerConstants.COMMON_MANAGEMENT_THREADS_TAG)))
			prioManagement.addCommonManagementThread(thread);

		return prioManagement;
	}

	/**
	 * Create Thread object from XML element
	 * @param element Thread element
	 * @return List of threads parsed from an XML element
	 */
	private List<MutableThread> parseThreads(Element element) {
		// Returns an empty list, never null. The element name of each child becomes the thread
		// name.
		List<MutableThread> result = new ArrayList<>();
		if (element == null)
			return result;

		NodeList threadList = element.getChildNodes();
		for (int i = 0; i < threadList.getLength(); i++) {
			// Whitespace and comment nodes between elements are skipped, so only element children
			// count as threads.
			if (threadList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element threadElement = (Element) threadList.item(i);
				String name = threadElement.getNodeName();
				String priority = threadElement.getAttribute(XmlSerializerConstants.PRIO_ATTR);
				String affinity = threadElement.getAttribute(XmlSerializerConstants.AFFINITY_ATTR);
				String idRef = threadElement.getAttribute(XmlSerializerConstants.IDREF_ATTR);
				MutableThread impl = new MutableThreadImpl(name);
				// A missing or empty prio attribute leaves the priority null. A non-numeric value
				// throws NumberFormatException.
				impl.setPriority(priority.equals("") ? null : Integer.parseInt(priority));
				// An affinity such as "0x3" gives 3; a hex mask is read unsigned, as the serializer
				// writes it, so "0xFFFFFFFFFFFFFFFF" gives -1. An empty attribute gives null.
				impl.setAffinity(affinity.equals("") ? null
						: affinity.startsWith("0x") ? Long.parseUnsignedLong(affinity.substring(2), 16) : Long.decode(affinity));
				// hasAttribute is checked because getAttribute returns "" for an absent attribute.
				// This keeps an absent idref (null) apart from an empty one ("").
				impl.setIdRef(threadElement.hasAttribute(XmlSerializerConstants.IDREF_ATTR) ? idRef : null);

				result.add(impl);
			}
		}

		return result;
	}

	/**
	 * Create class instances and their prio management data from XML
	 * @param instance Instantiaton Unit to create classes with
	 * @param prioManagement  Prio management data
	 * @return List of class inntances
	 */
	private List<MutableFesaClassInstance> createClassesAndParsePrio(MutableInstantiationUnit instance, Element prioManagement) {
		// The element name of each child is used as the class name, and a class instance is
		// created for each child in document order.
		List<MutableFesaClassInstance> classInstances = new ArrayList<>();

		// The classes element under prio-management is required here, since a null element throws
		// NullPointerException.
		NodeList nodeList = prioManagement.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) nodeList.item(i);
				String className = element.getNodeName();
				MutableFesaClassInstance impl = new MutableFesaClassInstanceImpl(className, instance);
				classInstances.add(impl);

				for (MutableThread thread : parseThreads(getFirstChildElement(element, XmlSerializerConstants.CLIENT_NOTIFICATION_THREADS_TAG)))
					impl.addClientNotificationThread(thread);

				for (MutableThread thread : parseThreads(getFirstChildElement(element, XmlSerializerConstants.CUSTOM_EVENT_SOURCES_TAG)))
					impl.addCustomEventSourcesThread(thread);

				for (MutableThread thread : parseThreads(getFirstChildElement(element, XmlSerializerConstants.ON_DEMAND_EVENT_SOURCES_TAG)))
					impl.addOnDemandEventSourcesThread(thread);
			}
		}
		return classInstances;
	}

	/**
	 * Deserialize event maps and devices of a class instance
	 * @param classesElement XML element for classes child element
	 * @param classInstance Class Instance to deserialize
	 */
	private void deserializeClass(Element classesElement, MutableFesaClassInstance classInstance) {
		// The design schema depends on the class instance, so event types are resolved separately
		// for each class.
		File designSchema = XmlSerializerUtils.getDesignInstantiationSchema(this.instanceSchemaLocation, classInstance);
		Map<String, EventInstanceType> eventTypes = XmlSerializerUtils.parseEventTypes(designSchema, classInstance);

		// The lookup is by class name inside the top-level classes element. The class must
		// therefore appear under both classes elements with the same name.
		Element classElement = getFirstChildElement(classesElement, classInstance.getName());
		Element rollingBuffer = getFirstChildElement(classElement, XmlSerializerConstants.ROLLING_BUFFER_TAG);
		try {
			// A missing rolling-buffer element gives null. A present element whose depth is empty
			// or non-numeric also gives null, through the catch below, instead of failing.
			classInstance.setRollingBuffer(rollingBuffer == null ? null : new MutableRollingBufferImpl(Integer.parseInt(rollingBuffer.getAttribute(XmlSerializerConstants.DEPTH_ATTR))));
		} catch (NumberFormatException e) {
			classInstance.setRollingBuffer(null);
		}
		// Events are parsed before any device, because deserializeEventMappings iterates over the
		// event instances already registered on each device.
		Element eventsMapping = getFirstChildElement(classElement, XmlSerializerConstants.EVENTS_MAPPING_TAG);
		if (eventsMapping != null)
			deserializeEvents(eventsMapping, classInstance, eventTypes);

		// The global instance is deserialized before the devices and the timing domain data,
		// because global-config-field-name-ref dimensions read its fields. A class without a
		// global-instance element fails with NullPointerException.
		Element globalDevice = getFirstChildElement(classElement, XmlSerializerConstants.GLOBAL_INSTANCE_TAG);
		classInstance.setGlobalDeviceInstance(deserializeGlobalDevice(globalDevice, classInstance));

		for (Element deviceInstance : getChildElements(classElement, XmlSerializerConstants.DEVICE_INSTANCE_TAG))
			classInstance.addDeviceInstance(deserializeDevice(deviceInstance, classInstance));

		for (Element timingDomainData : getChildElements(classElement, XmlSerializerConstants.TIMING_DOMAIN_DATA_TAG))
			classInstance.addTimingDomainData(deserializeTimingDomainData(timingDomainData, classInstance));
	}

	/**
	 * Deserialize events data of class instance
	 * @param element Event Mapping XML element
	 * @param classInstance Class Instance with mapped event
	 * @param eventTypes Map of event types mapped to their event names
	 */
	private void deserializeEvents(Element element, MutableFesaClassInstance classInstance, Map<String, EventInstanceType> eventTypes) {

		// Each element child names an event instance. Its type comes from the design schema map
		// and is null when that map has no such name.
		NodeList nodeList = element.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element nodeElement = (Element) nodeList.item(i);

				MutableEventInstance event = new MutableEventInstanceImpl(nodeElement.getNodeName(), classInstance);
				event.setEventType(eventTypes.get(event.getName()));
				classInstance.addEventInstance(event);

				String idRef = nodeElement.getAttribute(XmlSerializerConstants.IDREF_ATTR);
				event.setIdRef(nodeElement.hasAttribute(XmlSerializerConstants.IDREF_ATTR) ? idRef : null);

				// The first matching child decides the type, in this order: Timing, Timer,
				// OnDemand, Custom, OnSubscription. If none is present, the whole deserialization
				// aborts.
				for (Element eventConfig : getChildElements(nodeElement, XmlSerializerConstants.EVENT_CONFIGURATION_TAG)) {
					String eventConfigName = eventConfig.getAttribute(XmlSerializerConstants.NAME_ATTR);

					Element timing = getFirstChildElement(eventConfig, XmlSerializerConstants.TIMING_TAG);
					Element timer = getFirstChildElement(eventConfig, XmlSerializerConstants.TIMER_TAG);
					Element onDemand = getFirstChildElement(eventConfig, XmlSerializerConstants.ON_DEMAND_TAG);
					Element custom = getFirstChildElement(eventConfig, XmlSerializerConstants.CUSTOM_TAG);
					Element onSubscription = getFirstChildElement(eventConfig, XmlSerializerConstants.ON_SUBSCRIPTION_TAG);

					Element eventElement;
					MutableEventConfig<?> newEventConfig;
					if (timing != null) {
						eventElement = timing;
						MutableTimingEventConfig impl = new MutableTimingEventConfigImpl(eventConfigName, event);
						event.addEventConfig(impl);

						for (Element hwEvt : getChildElements(timing, XmlSerializerConstants.HARDWARE_EVENT_TAG)) {
							String hwEvtName = hwEvt.getAttribute(XmlSerializerConstants.NAME_ATTR);
							impl.addElement(new MutableTimingEventElementImpl(impl, hwEvtName));
						}
						newEventConfig = impl;
					} else if (timer != null) {
						eventElement = timer;
						MutableTimerEventConfig impl = new MutableTimerEventConfigImpl(eventConfigName, event);
						event.addEventConfig(impl);

						for (Element timerEvent : getChildElements(timer, XmlSerializerConstants.TIMER_EVENT_TAG)) {
							String period = timerEvent.getAttribute(XmlSerializerConstants.PERIOD_ATTR);
							// An empty or non-numeric period throws NumberFormatException, and the
							// whole deserialization fails.
							impl.addElement(new MutableTimerEventElementImpl(impl, Integer.parseInt(period)));
						}
						newEventConfig = impl;
					} else if (onDemand != null) {
						eventElement = onDemand;
						MutableOnDemandEventConfig impl = new MutableOnDemandEventConfigImpl(eventConfigName, event);
						event.addEventConfig(impl);

						for (Element eventSource : getChildElements(onDemand, XmlSerializerConstants.ON_DEMAND_EVENT_SOURCE_REF_TAG)) {
							String eventRef = eventSource.getAttribute(XmlSerializerConstants.NAME_ATTR);
							impl.addElement(new MutableOnDemandEventElementImpl(impl, eventRef));
						}
						newEventConfig = impl;
					} else if (custom != null) {
						eventElement = custom;
						MutableCustomEventConfig impl = new MutableCustomEventConfigImpl(eventConfigName, event);
						event.addEventConfig(impl);

						// Every element child becomes a custom source whose source name is the
						// element name. A forward-event child is kept only when it carries a
						// custom-event attribute; forward-event children are also read as
						// forwarding events below.
						NodeList events = custom.getChildNodes();
						for (int j = 0; j < events.getLength(); j++) {
							if (events.item(j).getNodeType() == Node.ELEMENT_NODE) {
								Element evt = (Element) events.item(j);
								String customSourceName = evt.getNodeName();
								String customEventName = evt.getAttribute(XmlSerializerConstants.CUSTOM_EVENT_ATTR);
								// forward-event elements don't have the custom-event attribute ("" default)
								if (!customSourceName.equals(XmlSerializerConstants.FORWARD_EVENT_TAG) || !customEventName.equals(""))
									impl.addElement(new MutableCustomEventElementImpl(impl, customSourceName, customEventName));
							}
						}
						newEventConfig = impl;
					} else if (onSubscription != null) {
						eventElement = onSubscription;
						MutableOnSubscriptionEventConfig impl = new MutableOnSubscriptionEventConfigImpl(eventConfigName, event);
						event.addEventConfig(impl);

						for (Element onSubscriptionEvent : getChildElements(onSubscription, XmlSerializerConstants.ON_SUBSCRIPTION_EVENT_TAG)) {
							String context = onSubscriptionEvent.getAttribute(XmlSerializerConstants.CONTEXT_ATTR);
							String device = onSubscriptionEvent.getAttribute(XmlSerializerConstants.DEVICE_ATTR);
							String property = onSubscriptionEvent.getAttribute(XmlSerializerConstants.PROPERTY_ATTR);
							impl.addElement(new MutableOnSubscriptionEventElementImpl(impl, context, device, property));
						}
						newEventConfig = impl;
					} else {
						throw new RuntimeException("Event configuration type not recognized");
					}

					// Forwarding events are read from the chosen type element for all five
					// configuration types.
					for (Element forward : getChildElements(eventElement, XmlSerializerConstants.FORWARD_EVENT_TAG)) {
						String className = forward.getAttribute(XmlSerializerConstants.EVENT_CLASS_NAME_ATTR);
						String eventConfName = forward.getAttribute(XmlSerializerConstants.EVENT_CONFIGURATION_ATTR);
						MutableForwardingEvent fEvent = new MutableForwardingEventImpl(newEventConfig, className, eventConfName);
						newEventConfig.addForwardingEvent(fEvent);
					}
				}
				// Every mapped event needs an unused-event-configuration child, or this throws
				// NullPointerException.
				Element unused = getFirstChildElement(nodeElement, XmlSerializerConstants.UNUSED_EVENT_CONFIGURATION_TAG);
				event.setUnusedEventConfigName(unused.getAttribute(XmlSerializerConstants.NAME_ATTR));
			}
		}
	}

	/**
	 * Create {@link MutableGlobalDeviceInstance} object and fill with data
	 * @param element XML element with global device data
	 * @param classInstance Class Instance that owns global device
	 * @return {@link MutableGlobalDeviceInstance} with data from XML
	 */
	private MutableGlobalDeviceInstance deserializeGlobalDevice(Element element, MutableFesaClassInstance classInstance) {
		// Absent attributes read as "". An empty state or ID becomes null, and a non-numeric ID
		// throws NumberFormatException.
		String name = element.getAttribute(XmlSerializerConstants.NAME_ATTR);
		String state = element.getAttribute(XmlSerializerConstants.STATE_ATTR);
		String id = element.getAttribute(XmlSerializerConstants.ID_ATTR);

		MutableGlobalDeviceInstance impl = new MutableGlobalDeviceInstanceImpl(name, classInstance);
		impl.setState(state.equals("") ? null : DeviceState.getEnum(state));
		impl.setId(id.equals("") ? null : new MutableDeviceIdImpl(Integer.parseInt(id)));

		// A configuration child is required, because deserializeDefaultDeviceAttributes reads its
		// child nodes without a null check.
		deserializeDefaultDeviceAttributes(getFirstChildElement(element, XmlSerializerConstants.CONFIGURATION_TAG), impl);

		// used to store all fields that need a reference to an instantiated dimension
		Map<MutableDimension, String> dimensionFieldRefs = new HashMap<>();
		// Dimensions that reference a field by name can be resolved only after every field of this
		// device exists, so the references are collected here and bound afterwards.
		deserializeDeviceFields(element, impl, dimensionFieldRefs);
		// A name that matches no field is bound to whatever getField returns for an unknown name.
		for (Map.Entry<MutableDimension, String> entry : dimensionFieldRefs.entrySet())
			entry.getKey().setField(impl.getField(entry.getValue()));

		return impl;
	}

	/**
	 * Populate device instance with its default attributes
	 * @param element  XML element with data
	 * @param device {@link MutableDeviceInstance} to set the default attributes on
	 */
	private void deserializeDefaultDeviceAttributes(Element element, MutableDeviceInstance device) {
		// Only leading empty elements are read as default attributes. Reading stops at the first
		// element that has any child node, including whitespace, so default attributes placed
		// after a real field are ignored.
		NodeList nodeList = element.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) nodeList.item(i);
				if (e.getChildNodes().getLength() != 0) // stop at the first element that has content
					return;
				switch (e.getNodeName()) {
					case XmlSerializerConstants.DESCRIPTION_TAG:
						String description = e.getAttribute(XmlSerializerConstants.VALUE_ATTR);
						device.setDescription(description);
						break;
					case XmlSerializerConstants.TIMING_DOMAIN_TAG:
						MutableTimingDomain timing = new MutableTimingDomainImpl(e.getAttribute(XmlSerializerConstants.VALUE_ATTR));
						device.setTimingDomain(timing);
						break;
					case XmlSerializerConstants.ACCELERATOR_TAG:
						MutableAccelerator accelerator = new MutableAcceleratorImpl(e.getAttribute(XmlSerializerConstants.VALUE_ATTR));
						device.setAccelerator(accelerator);
						break;
					case XmlSerializerConstants.ACCELERATOR_ZONE_TAG:
						MutableAcceleratorZone acceleratorZone = new MutableAcceleratorZoneImpl(e.getAttribute(XmlSerializerConstants.VALUE_ATTR));
						device.setAcceleratorZone(acceleratorZone);
						break;
					case XmlSerializerConstants.MAIN_MUX_CRITERION_TAG:
						MutableMuxCriterion muxCriterion = new MutableMuxCriterionImpl(e.getAttribute(XmlSerializerConstants.VALUE_ATTR));
						device.setMainMuxCriterion(muxCriterion);
						break;
					case XmlSerializerConstants.CYCLE_BOUND_TAG:
						// Any value other than a case-insensitive "true" gives false.
						Boolean cycleBound = Boolean.valueOf(e.getAttribute(XmlSerializerConstants.VALUE_ATTR));
						device.setCycleBound(cycleBound);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Populate device instance with its fields
	 * @param element XML element with device data
	 * @param device device to populate with data
	 * @param dimensionFieldRefs Fields that have dimension data to populate
	 */
	private void deserializeDeviceFields(Element element, MutableDeviceInstance device, Map<MutableDimension, String> dimensionFieldRefs) {
		// All three categories are collected before any field is added to the device. The
		// dimensionFieldRefs map is shared so all of them can be resolved in one pass.
		List<MutableDeviceFieldInstance> fields = parseFields(getFirstChildElement(element, XmlSerializerConstants.CONFIGURATION_TAG), DeviceFieldCategory.CONFIGURATION, device, dimensionFieldRefs);
		fields.addAll(parseFields(getFirstChildElement(element, XmlSerializerConstants.ACQUISITION_TAG), DeviceFieldCategory.ACQUISITION, device, dimensionFieldRefs));
		fields.addAll(parseFields(getFirstChildElement(element, XmlSerializerConstants.SETTING_TAG), DeviceFieldCategory.SETTING, device, dimensionFieldRefs));
		for (MutableDeviceFieldInstance field : fields)
			device.addField(field);
	}

	/**
	 * Create multiple device fields from XML element form a certain DeviceFiledCategory
	 * @param element - parent field for multiple children fields
	 * @param category - {@link DeviceFieldCategory}
	 * @param device - Owner {@link MutableDeviceInstance}
	 * @param dimFieldRefs - collects dimensions that reference a field by name
	 * @return List of {@link MutableDeviceFieldInstance}
	 */
	private List<MutableDeviceFieldInstance> parseFields(Element element, DeviceFieldCategory category, MutableDeviceInstance device,
			Map<MutableDimension, String> dimFieldRefs) {
		List<MutableDeviceFieldInstance> result = new ArrayList<>();
		if (element == null)
			return result;

		NodeList nodeList = element.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) nodeList.item(i);
				// parseField returns null for elements that are default device attributes, and
				// those are dropped here.
				MutableDeviceFieldInstance field = parseField(e, category, device, dimFieldRefs);

				if (field != null) {
					result.add(field);
				}

			}
		}
		return result;
	}

	/**
	 * Create a field instance of a device
	 * @param element XML element for a single field
	 * @param category DeviceFieldCategory
	 * @param deviceInstance Device Instance to add field to
	 * @param dimensionFieldRefs Reference to additional {@link MutableDeviceFieldInstance}
	 * @return {@link MutableDeviceFieldInstance} instantiated
	 */
	private MutableDeviceFieldInstance parseField(Element element, DeviceFieldCategory category, MutableDeviceInstance deviceInstance,
			Map<MutableDimension, String> dimensionFieldRefs) {
		// Device fields keep their device reference. Timing domain data uses the overload with
		// true.
		return parseField(element, category, deviceInstance, dimensionFieldRefs, false);
	}

	/**
	 * Create a field instance of a device
	 * @param element XML element for a single field
	 * @param category DeviceFieldCategory
	 * @param device Device Instance to add field to
	 * @param dimensionFieldRefs Reference to additional {@link MutableDeviceFieldInstance}
	 * @param isTimingDomainData If the field belongs to timing domain data, in which case it gets no device reference
	 * @return {@link MutableDeviceFieldInstance} instantiated
	 */
	private MutableDeviceFieldInstance parseField(Element element, DeviceFieldCategory category, MutableDeviceInstance device,
			Map<MutableDimension, String> dimensionFieldRefs, boolean isTimingDomainData) {
		Element valueElem = getFirstChildElement(element, XmlSerializerConstants.VALUE_TAG);
		Element dim = getFirstChildElement(element, XmlSerializerConstants.DIM_TAG);
		Element dim1 = getFirstChildElement(element, XmlSerializerConstants.DIM1_TAG);
		Element dim2 = getFirstChildElement(element, XmlSerializerConstants.DIM2_TAG);
		Element numberPoints = getFirstChildElement(element, XmlSerializerConstants.NUMBER_OF_POINTS_TAG);
		Element numberFunctions = getFirstChildElement(element, XmlSerializerConstants.NUMBER_OF_FUNCTIONS_TAG);
		String idRef;
		if (element.hasAttribute(XmlSerializerConstants.IDREF_ATTR))
			idRef = element.getAttribute(XmlSerializerConstants.IDREF_ATTR);
		else {
			idRef = null;
		}
		String value = valueElem == null ? null : valueElem.getTextContent();

		MutableDeviceFieldInstance fieldInstance = null;
		// Timing domain data fields get no owning device. The device is still passed to
		// parseDimension so that global field references resolve.
		MutableDeviceInstance fieldDeviceReference = isTimingDomainData ? null : device;

		// The shape is chosen by which child elements exist. dim1 or dim2 gives a 2D array, dim
		// gives a 1D array, number-of-points alone gives a function, and number-of-functions gives
		// a function list. A field with none of these and with no value is a struct, unless it is
		// a known attribute.
		if (dim1 == null && dim2 == null) {
			if (dim != null) {
				MutableMultiDimFieldInstance array = new MutableMultiDimFieldInstanceImpl(element.getNodeName(), value, category, fieldDeviceReference,
						MultiDimensionalFieldType.ARRAY);
				array.addDimension(Optional.of(parseDimension(dim, dimensionFieldRefs, device)));
				array.setIdRef(idRef);
				fieldInstance = array;
			} else {
				//function instance
				if (numberPoints != null && numberFunctions == null) {
					MutableMultiDimFieldInstance function = new MutableMultiDimFieldInstanceImpl(element.getNodeName(), value, category, fieldDeviceReference,
							MultiDimensionalFieldType.FUNCTION);
					function.addDimension(Optional.of(parseDimension(numberPoints, dimensionFieldRefs, device)));
					function.setIdRef(idRef);
					fieldInstance = function;
				} else if (numberFunctions != null) {
					MutableMultiDimFieldInstance functionList = new MutableMultiDimFieldInstanceImpl(element.getNodeName(), value, category,
							fieldDeviceReference, MultiDimensionalFieldType.FUNCTION);
					functionList.addDimension(Optional.of(parseDimension(numberFunctions, dimensionFieldRefs, device)));
					if (numberPoints != null)
						functionList.addDimension(Optional.of(parseDimension(numberPoints, dimensionFieldRefs, device)));
					else
						functionList.addDimension(Optional.empty());

					functionList.setIdRef(idRef);
					fieldInstance = functionList;
				} else if (valueElem == null) {
					//If this is not a valid device field type, check if it is a known default attribute
					//and otherwise assume it is a struct
					String elementName = element.getNodeName();
					// This set is rebuilt for every struct candidate. Names that match a
					// DeviceAttribute make the method return null.
					Set<String> defaultDeviceAttributes = Arrays.asList(DeviceAttribute.values()).stream().map(DeviceAttribute::toString)
							.collect(Collectors.toSet());
					if (!defaultDeviceAttributes.contains(elementName)) {
						MutableStructuredDeviceField impl = new MutableStructuredDeviceFieldImpl(elementName, category, fieldDeviceReference);

						NamedNodeMap map = element.getAttributes();
						for (int j = 0; j < map.getLength(); j++) {
							// idref is stored through setIdRef, so it is kept out of the struct
							// attributes.
							if (!map.item(j).getNodeName().equals(XmlSerializerConstants.IDREF_ATTR)) {
								impl.setAttribute(map.item(j).getNodeName(), element.getAttribute(map.item(j).getNodeName()));
							}
						}
						impl.setIdRef(idRef);
						fieldInstance = impl;
					}
				} else {
					MutableDeviceFieldInstance field = new MutableDeviceFieldInstanceImpl(element.getNodeName(), value, category, fieldDeviceReference);
					field.setIdRef(idRef);
					fieldInstance = field;
				}
			}
		} else {
			MutableMultiDimFieldInstance array2D = new MutableMultiDimFieldInstanceImpl(element.getNodeName(), value, category, fieldDeviceReference,
					MultiDimensionalFieldType.ARRAY);
			// Both slots are always filled, with Optional.empty() where a dimension is missing, so
			// dim2 always sits at index 1.
			if (dim1 != null)
				array2D.addDimension(Optional.of(parseDimension(dim1, dimensionFieldRefs, device)));
			else
				array2D.addDimension(Optional.empty());

			if (dim2 != null)
				array2D.addDimension(Optional.of(parseDimension(dim2, dimensionFieldRefs, device)));
			else
				array2D.addDimension(Optional.empty());

			array2D.setIdRef(idRef);
			fieldInstance = array2D;
		}

		return fieldInstance;
	}

	/**
	 * Parse a dimension from its XML element
	 * @param element Dimension XML data
	 * @param dimensionFieldRefs collects dimensions that reference a configuration field by name
	 * @param device device whose class instance provides the global device fields
	 * @return the parsed dimension
	 */
	private MutableDimension parseDimension(Element element, Map<MutableDimension, String> dimensionFieldRefs, MutableDeviceInstance device) {
		String value = element.getAttribute(XmlSerializerConstants.VALUE_ATTR);
		String fieldReference = element.getAttribute(XmlSerializerConstants.CONFIG_FIELD_NAME_REF_ATTR);
		String globalFieldReference = element.getAttribute(XmlSerializerConstants.GLOBAL_CONFIG_FIELD_NAME_REF_ATTR);
		MutableDimension impl;

		// The first non-empty attribute wins, in this order: a constant value, then a local field
		// reference, then a global field reference. A non-numeric value throws
		// NumberFormatException.
		if (!value.equals("")) {
			//Set constant Value
			impl = new MutableDimensionImpl(Integer.parseInt(value));

		} else if (!fieldReference.equals("")) {
			//Set reference
			impl = new MutableDimensionImpl();
			// The field is bound later by the caller, after all fields of the owner exist.
			dimensionFieldRefs.put(impl, fieldReference);

		} else if (!globalFieldReference.equals("")) {
			//Use global instance's field
			impl = new MutableDimensionImpl(device.getFesaClassInstance().getGlobalDeviceInstance().getField(globalFieldReference));
		} else {
			// None of the attributes is set, so the dimension has neither a size nor a field.
			impl = new MutableDimensionImpl();
		}

		return impl;
	}

	/**
	 * Create {@link MutableTimingDomainDataInstance} object and populate with XML data
	 * @param element XML element of timing domain data
	 * @param classInstance Class Instance as the owner
	 * @return Timing Domain Data Instance
	 */
	private MutableTimingDomainDataInstance deserializeTimingDomainData(Element element, MutableFesaClassInstance classInstance) {
		String name = element.getAttribute(XmlSerializerConstants.NAME_ATTR);
		MutableTimingDomainDataInstance impl = new MutableTimingDomainDataInstanceImpl(name, classInstance);
		// Timing domain data must have a configuration child, or the getChildNodes call below
		// throws NullPointerException.
		Element configuration = getFirstChildElement(element, XmlSerializerConstants.CONFIGURATION_TAG);

		// used to store all fields that need a reference to an instantiated dimension
		Map<MutableDimension, String> dimFieldRefs = new HashMap<>();
		NodeList nodeList = configuration.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE)
				deserializeAndAddTimingField((Element) nodeList.item(i), impl, classInstance, dimFieldRefs);
		}
		// References are resolved against fields of this timing domain data only, not against
		// fields of the global device.
		for (Map.Entry<MutableDimension, String> entry : dimFieldRefs.entrySet())
			entry.getKey().setField(impl.getField(entry.getValue()));

		return impl;
	}

	/**
	 * Create and add Timing Field to Timing Domain Data
	 * @param element XML element for a Timing Field
	 * @param timingDomainData Timing Domain as parent
	 * @param classInstance Class Instance as grandparent
	 * @param dimensionFieldRefs References for potential dimension elements
	 */
	private void deserializeAndAddTimingField(Element element, MutableTimingDomainDataInstance timingDomainData, MutableFesaClassInstance classInstance,
			Map<MutableDimension, String> dimensionFieldRefs) {
		String name = element.getNodeName();
		String idRef = element.getAttribute(XmlSerializerConstants.IDREF_ATTR);
		// Timing fields need a value child, or this throws NullPointerException. Other children
		// are parsed as ordinary configuration fields owned by no device.
		if (XmlSerializerUtils.isTimingField(this.instanceSchemaLocation, name, classInstance)) {
			Element valueEl = getFirstChildElement(element, XmlSerializerConstants.VALUE_TAG);
			MutableTimingFieldInstance timingField = new MutableTimingFieldInstanceImpl(name, valueEl.getTextContent());
			if (element.hasAttribute(XmlSerializerConstants.IDREF_ATTR))
				timingField.setIdRef(idRef);
			timingField.setTimingDomainData(timingDomainData);
			timingDomainData.addTimingField(timingField);
		} else {
			// parseField can return null for a default attribute name, and that null is passed to
			// addField.
			timingDomainData.addField(parseField(element, DeviceFieldCategory.CONFIGURATION, classInstance.getGlobalDeviceInstance(), dimensionFieldRefs, true));
		}
	}

	/**
	 * Create Device Instance with configuration data and event mappings
	 * @param element XML element with device data
	 * @param classInstance Class Instance that owns device
	 * @return {@link MutableDeviceInstance} Object
	 */
	private MutableDeviceInstance deserializeDevice(Element element, MutableFesaClassInstance classInstance) {
		String name = element.getAttribute(XmlSerializerConstants.NAME_ATTR);
		String state = element.getAttribute(XmlSerializerConstants.STATE_ATTR);
		String id = element.getAttribute(XmlSerializerConstants.ID_ATTR);
		MutableDeviceInstance impl = new MutableDeviceInstanceImpl(name, classInstance);
		impl.setState(state.equals("") ? null : DeviceState.getEnum(state));
		impl.setId(id.equals("") ? null : new MutableDeviceIdImpl(Integer.parseInt(id)));

		// Defaults are read before the fields. Both read the configuration element, and the
		// default attribute names are filtered out of the fields.
		deserializeDefaultDeviceAttributes(getFirstChildElement(element, XmlSerializerConstants.CONFIGURATION_TAG), impl);
		Map<MutableDimension, String> dimensionFieldRefs = new HashMap<>();

		deserializeDeviceFields(element, impl, dimensionFieldRefs);
		for (Map.Entry<MutableDimension, String> entry : dimensionFieldRefs.entrySet())
			entry.getKey().setField(impl.getField(entry.getValue()));

		// This runs last, after the fields are complete. The device's event map keys must already
		// exist, since they are read here.
		deserializeEventMappings(getFirstChildElement(element, XmlSerializerConstants.EVENTS_MAPPING_TAG), impl);

		return impl;
	}

	/**
	 * Add Event Mapping to Device Instance
	 * @param element Device Instance XML elements containing Event Mapping data
	 * @param device Device Instance to add Event Mappings to
	 */
	private void deserializeEventMappings(Element element, MutableDeviceInstance device) {
		// A device with no events-mapping element keeps its mappings unchanged.
		if (element != null) {
			for (MutableEventInstance event : device.getEventMappings().keySet()) {
				String eventName = event.getName();
				// Every event of the device must have a matching child element with an
				// event-configuration-ref child, or this throws NullPointerException.
				Element eventElement = getFirstChildElement(element, eventName);
				Element eventConfigElement = getFirstChildElement(eventElement, XmlSerializerConstants.EVENT_CONFIGURATION_REF_TAG);

				device.setEventMapping(event, event.getEventConfig(eventConfigElement.getAttribute(XmlSerializerConstants.NAME_ATTR)));
			}
		}
	}

}
