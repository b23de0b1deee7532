/*
 * Renders an InstantiationUnit as one unformatted XML string by appending to a shared
 * StringBuilder in strict document order. It writes the prolog and root, then the information
 * block, then a prio-management block holding per-class thread settings and the deploy-unit
 * threads. Last comes a classes block with each class's rolling buffer, event definitions,
 * devices, global device and timing-domain data. Each private method writes one element and calls
 * smaller writers for fields, dimensions, threads and event configurations, so the call order
 * fixes the element order. The constructor's attribute order and schema location are the only
 * state. The schema location goes into the prolog and decides whether empty setting and
 * acquisition sections must still be written.
 */
package cern.fesa.model.instance.serialize;

import cern.fesa.model.instance.CustomEventConfig;
import cern.fesa.model.instance.CustomEventElement;
import cern.fesa.model.instance.DeviceFieldInstance;
import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.Dimension;
import cern.fesa.model.instance.EventConfig;
import cern.fesa.model.instance.EventInstance;
import cern.fesa.model.instance.FesaClassInstance;
import cern.fesa.model.instance.FieldInstance;
import cern.fesa.model.instance.ForwardingEvent;
import cern.fesa.model.instance.GlobalDeviceInstance;
import cern.fesa.model.instance.Information;
import cern.fesa.model.instance.InstantiationUnit;
import cern.fesa.model.instance.MultiDimFieldInstance;
import cern.fesa.model.instance.OnDemandEventConfig;
import cern.fesa.model.instance.OnDemandEventElement;
import cern.fesa.model.instance.OnSubscriptionEventConfig;
import cern.fesa.model.instance.OnSubscriptionEventElement;
import cern.fesa.model.instance.PrioManagement;
import cern.fesa.model.instance.StructuredDeviceField;
import cern.fesa.model.instance.Thread;
import cern.fesa.model.instance.TimerEventConfig;
import cern.fesa.model.instance.TimerEventElement;
import cern.fesa.model.instance.TimingDomainDataInstance;
import cern.fesa.model.instance.TimingEventConfig;
import cern.fesa.model.instance.TimingEventElement;
import cern.fesa.model.instance.serialize.util.DeviceAttribute;
import cern.fesa.model.instance.serialize.util.XmlSerializerConstants;
import cern.fesa.model.instance.serialize.util.XmlSerializerUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;

/**
 * This class is responsible for serializing FESA instantiation units from objects
 * to XML format
 *
 */
public class XmlSerializerHelper {

    /**
     * Order in which device-level attributes are written inside each device's configuration
     * element; serializeDeviceInformation walks this array as given, so a constant left out is not
     * written and a repeated one is written twice.
     */
    private DeviceAttribute[] deviceDefaultAttributesOrder;
    /**
     * Written into the root's noNamespaceSchemaLocation attribute with a file: prefix, and passed
     * to the mandatory-tag checks in serializeClass.
     */
    private String schemaLocation;

    public XmlSerializerHelper(final DeviceAttribute[] deviceDefaultAttributesOrder) {
        this(deviceDefaultAttributesOrder, null);
    }

    public XmlSerializerHelper(final DeviceAttribute[] deviceDefaultAttributesOrder, String schemaLocation) {
        this.deviceDefaultAttributesOrder = deviceDefaultAttributesOrder;
        this.schemaLocation = schemaLocation;
    }

    /**
     * Appends the complete document to sb. Classes are walked twice, once for prio-management and
     * once for the classes block, so each class name appears as an element in both sections, in
     * the same order.
     */
    public void serializeInstance(final StringBuilder sb, final InstantiationUnit instance) {
        sb.append(String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><instantiation-unit xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xsi:noNamespaceSchemaLocation=\"%s\">", "file:"+schemaLocation));
        serializeInstanceInformation(sb, instance.getInformation());
        sb.append("<prio-management>");
        sb.append("<classes>");
        for (final FesaClassInstance classInstance : instance.getFesaClassInstances()) {
            serializeClassPrio(sb, classInstance);
        }
        sb.append("</classes>");
        // Deploy-unit threads follow the per-class entries inside prio-management.
        serializeInstancePrio(sb, instance.getPrioManagement());
        sb.append("</prio-management>");
        sb.append("<classes>");
        for (final FesaClassInstance classInstance : instance.getFesaClassInstances()) {
            serializeClass(sb, classInstance);
        }
        sb.append("</classes>");
        sb.append("</instantiation-unit>");
    }

    private void serializeInstanceInformation(final StringBuilder sb, final Information information) {
        sb.append("<information>");
        sb.append(String.format("<deploy-unit-name>%s</deploy-unit-name>", information.getDeployUnitName()));
        sb.append(String.format("<deploy-unit-version>%s</deploy-unit-version>", information.getDeployUnitVersion()));
        // fec-name is the one optional information field; the other fields are written even when
        // their getters return null, and String.format turns a null into the text null.
        if (information.getFecName() != null) {
            sb.append(String.format("<fec-name>%s</fec-name>", information.getFecName()));
        }
        sb.append(String.format("<server-name>%s</server-name>", information.getServerName()));
        sb.append(String.format("<timestamp>%s</timestamp>", longToTimestampString(information.getTimestamp())));
        sb.append(String.format("<fesa-version>%s</fesa-version>", information.getFesaVersion()));
        sb.append("</information>");
    }

    /**
     * Formats epoch milliseconds as day/month/year hour:minute in the JVM default time zone,
     * dropping seconds; for example 0 becomes 01/01/1970 00:00 when that zone is UTC. A new
     * SimpleDateFormat is built on each call.
     */
    private String longToTimestampString(final long timestamp) {
        final Date date = new Date(timestamp);
        final Format format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        return format.format(date);
    }

    /**
     * Collapses to a self-closing deploy-unit tag when all three thread lists are empty. Otherwise
     * each non-empty list gets its own wrapper, in the fixed order concurrency layers, common
     * event sources, common management threads.
     */
    private void serializeInstancePrio(final StringBuilder sb, final PrioManagement prioManagement) {
        if (prioManagement.getCommonEventSourceThreads().isEmpty()
            && prioManagement.getCommonManagementThreads().isEmpty()
            && prioManagement.getConcurrencyLayerThreads().isEmpty()) {
            sb.append("<deploy-unit/>");
        } else {
            sb.append("<deploy-unit>");
            if (!prioManagement.getConcurrencyLayerThreads().isEmpty()) {
                sb.append("<concurrency-layers>");
                for (final Thread t : prioManagement.getConcurrencyLayerThreads()) {
                    serializeThread(sb, t);
                }
                sb.append("</concurrency-layers>");
            }
            if (!prioManagement.getCommonEventSourceThreads().isEmpty()) {
                sb.append("<common-event-sources>");
                for (final Thread t : prioManagement.getCommonEventSourceThreads()) {
                    serializeThread(sb, t);
                }
                sb.append("</common-event-sources>");
            }
            if (!prioManagement.getCommonManagementThreads().isEmpty()) {
                sb.append("<common-management-threads>");
                for (final Thread t : prioManagement.getCommonManagementThreads()) {
                    serializeThread(sb, t);
                }
                sb.append("</common-management-threads>");
            }
            sb.append("</deploy-unit>");
        }
    }

    /**
     * Per-class prio entry named after the class. An empty thread list produces no wrapper, so a
     * class with no threads yields an empty open/close pair.
     */
    private void serializeClassPrio(final StringBuilder sb, final FesaClassInstance classInstance) {
        sb.append(String.format("<%s>", classInstance.getName()));
        if (!classInstance.getClientNotificationThreads().isEmpty()) {
            sb.append("<client-notification-threads>");
            for (final Thread thread : classInstance.getClientNotificationThreads()) {
                serializeThread(sb, thread);
            }
            sb.append("</client-notification-threads>");
        }
        if (!classInstance.getCustomEventSourceThreads().isEmpty()) {
            sb.append("<custom-event-sources>");
            for (final Thread thread : classInstance.getCustomEventSourceThreads()) {
                serializeThread(sb, thread);
            }
            sb.append("</custom-event-sources>");
        }
        if (!classInstance.getOnDemandEventSourceThreads().isEmpty()) {
            sb.append("<on-demand-event-sources>");
            for (final Thread thread : classInstance.getOnDemandEventSourceThreads()) {
                serializeThread(sb, thread);
            }
            sb.append("</on-demand-event-sources>");
        }
        sb.append(String.format("</%s>", classInstance.getName()));
    }

    /**
     * Each thread becomes a self-closing element named after the thread, with optional attributes
     * in the order idref, prio, affinity, each left out when null. Affinity is written as
     * uppercase hex with a 0x prefix, so 10 becomes affinity="0xA" and 255 becomes
     * affinity="0xFF".
     */
    private void serializeThread(final StringBuilder sb, final Thread thread) {
        final String priority = (thread.getPriority() == null) ? "" : " prio=\"" + thread.getPriority() + "\"";
        final String affinity = (thread.getAffinity() == null) ? "" : " affinity=\"0x"
            + Long.toHexString(thread.getAffinity()).toUpperCase() + "\"";
        final String id = (thread.getIdRef() == null) ? "" : " idref=\"" + thread.getIdRef() + "\"";
        sb.append(String.format("<%s%s%s%s/>", thread.getName(), id, priority, affinity));
    }

    /**
     * Writes the class body in this order: optional rolling buffer, event definitions, every
     * regular device, the global device, then timing-domain data.
     */
    private void serializeClass(final StringBuilder sb, final FesaClassInstance classInstance) {
        sb.append(String.format("<%s>", classInstance.getName()));
        if (classInstance.getRollingBuffer() != null) {
            sb.append(String.format("<rolling-buffer depth=\"%d\"/>", classInstance.getRollingBuffer().getDepth()));
        }
        serializeClassEventMappings(sb, classInstance);
        // Computed once for all regular devices of the class. When true, serializeDevice writes an
        // empty setting or acquisition element even for a device that has none of those fields.
        boolean isAcquisitionRequired = XmlSerializerUtils.isDeviceTagMandatory(schemaLocation, XmlSerializerConstants.ACQUISITION_TAG, classInstance, false);
        boolean isSettingRequired = XmlSerializerUtils.isDeviceTagMandatory(schemaLocation, XmlSerializerConstants.SETTING_TAG, classInstance, false);
        
        for (final DeviceInstance device : classInstance.getDeviceInstances()) {
            serializeDevice(sb, device, isAcquisitionRequired, isSettingRequired);
        }

        // Global device instance is a Device instance too.
        isAcquisitionRequired = XmlSerializerUtils.isDeviceTagMandatory(schemaLocation, XmlSerializerConstants.ACQUISITION_TAG, classInstance, true);
        // The same check is repeated with the last argument true for the global device, whose
        // answer may differ from that of the regular devices.
        isSettingRequired = XmlSerializerUtils.isDeviceTagMandatory(schemaLocation, XmlSerializerConstants.SETTING_TAG, classInstance, true);
        // The global device must be non-null here, since serializeDevice dereferences it
        // immediately.
        serializeDevice(sb, classInstance.getGlobalDeviceInstance(), isAcquisitionRequired, isSettingRequired);

        for (final TimingDomainDataInstance timingData : classInstance.getTimingDomainData()) {
            serializeTimingDomainData(sb, timingData);
        }
        sb.append(String.format("</%s>", classInstance.getName()));
    }

    /**
     * Timing-domain data has only a configuration section, with plain fields written before timing
     * fields. isGlobalDevice is false, so a dimension that refers to a global-device field gets
     * the global- prefix.
     */
    private void serializeTimingDomainData(final StringBuilder sb, final TimingDomainDataInstance timingData) {
        sb.append(String.format("<timing-domain-data name=\"%s\">", timingData.getName()));
        sb.append("<configuration>");
        serializeFields(sb, timingData.getFields(), false);
        serializeFields(sb, timingData.getTimingFields(), false);
        sb.append("</configuration>");
        sb.append("</timing-domain-data>");
    }

    private void serializeDeviceInformation(final StringBuilder sb, final DeviceInstance device) {
        // Walks the configured array rather than the enum, so the array controls both the order
        // and which attributes appear. CYCLE_BOUND is the only one skipped when its value is null.
        for (final DeviceAttribute deviceConfigurationField : deviceDefaultAttributesOrder) {
            // No CYCLE_BOUND configuration field if not defined
            if (deviceConfigurationField != DeviceAttribute.CYCLE_BOUND || device.getCycleBound() != null) {
                // Each attribute is a self-closing element named by the constant's string form
                // with a value attribute; a constant without a case below still produces an
                // element with an empty value.
                sb.append("<" + deviceConfigurationField + " value=\"");
                switch (deviceConfigurationField) {
                case DESCRIPTION:
                    sb.append(device.getDescription());
                    break;
                case TIMING_DOMAIN:
                    // Timing domain, accelerator, zone and mux criterion are unwrapped through
                    // getValue, so each must be non-null whenever its constant is in the order
                    // array.
                    sb.append(device.getTimingDomain().getValue());
                    break;
                case ACCELERATOR:
                    sb.append(device.getAccelerator().getValue());
                    break;
                case ACCELERATOR_ZONE:
                    sb.append(device.getAcceleratorZone().getValue());
                    break;
                case MAIN_MUX_CRITERION:
                    sb.append(device.getMuxCriterion().getValue());
                    break;
                case CYCLE_BOUND:
                    sb.append(device.getCycleBound());
                    break;
                default:
                    break;
                }
                sb.append("\"/>");
            }
        }
    }

    private void serializeDevice(final StringBuilder sb, final DeviceInstance device,
    		final boolean isAcquisitionRequired, final boolean isSettingRequired) {
        // The element name separates the global device from ordinary ones; the ID and state
        // attributes are added only when non-null.
        final String deviceType = (device instanceof GlobalDeviceInstance) ? XmlSerializerConstants.GLOBAL_INSTANCE_TAG : XmlSerializerConstants.DEVICE_INSTANCE_TAG;
        sb.append(String.format("<%s%s name=\"%s\"%s>", deviceType, device.getId() == null ? "" : " ID=\""
            + device.getId().getId() + "\"", device.getName(), device.getState() == null ? "" : " state=\""
            + device.getState().toString() + "\""));
        sb.append("<configuration>");
        serializeDeviceInformation(sb, device);
        // Passed down so that dimension references inside the global device itself get no global-
        // prefix.
        final boolean isGlobalDevice = device instanceof GlobalDeviceInstance;
        serializeFields(sb, device.getConfigurationFields(), isGlobalDevice);
        sb.append("</configuration>");
        // Configuration is always written. Setting and acquisition appear only when they have
        // fields or when the schema check demands them.
        if (!device.getSettingFields().isEmpty() || isSettingRequired) {
            sb.append("<setting>");
            serializeFields(sb, device.getSettingFields(), isGlobalDevice);
            sb.append("</setting>");
        }
        if (!device.getAcquisitionFields().isEmpty() || isAcquisitionRequired) {
            sb.append("<acquisition>");
            serializeFields(sb, device.getAcquisitionFields(), isGlobalDevice);
            sb.append("</acquisition>");
        }
        if (!device.getEventMappings().isEmpty()) {
            serializeDeviceEventMappings(sb, device);
        }
        sb.append(String.format("</%s>", deviceType));
    }

    private void serializeDeviceEventMappings(final StringBuilder sb, final DeviceInstance device) {
        sb.append("<events-mapping>");
        // Iterates the class's event list rather than the device's map, so every class event is
        // listed, in class order. An event the device has no mapping for points to that event's
        // unused configuration name.
        for (final EventInstance event : device.getFesaClassInstance().getEventInstances()) {
            final EventConfig<?> config = device.getEventMappings().get(event);
            sb.append(String.format("<%s%s><event-configuration-ref name=\"%s\"/></%s>",
                event.getName(), event.getIdRef() == null ? "" : " idref=\"" + event.getIdRef() + "\"",
                config == null ? event.getUnusedEventConfigName() : config.getName(), event.getName()));
        }
        sb.append("</events-mapping>");
    }

    /**
     * Checks multi-dimensional before structured; any other field is written as a plain value
     * element.
     */
    private void serializeFields(final StringBuilder sb, final Collection<? extends FieldInstance> fields, boolean isGlobalDevice) {
        for (final FieldInstance field : fields) {
            if (field instanceof MultiDimFieldInstance) {
                serializeMultidimField(sb, (MultiDimFieldInstance) field, isGlobalDevice);
            } else if(field instanceof StructuredDeviceField) {
            	serializeStructuredField(sb, (StructuredDeviceField) field);
            }else {
                serializeFieldInstance(sb, field);
            }
        }
    }
    
    /**
     * Appends only an attribute, with no surrounding spaces; callers write the opening "<name "
     * and the closing "/>". A dimension tied to a field becomes a reference to that field's name;
     * otherwise its numeric size is written, so size 16 gives value="16".
     */
    private void serializeDimension(final StringBuilder sb, Dimension dimension, boolean isGlobalDevice) {
        // If fixed dimension is empty, skip value field serialization
        if(!dimension.isEmpty()) {
            if(dimension.getField().isPresent()) {
                String fieldNameRef = String.format("config-field-name-ref=\"%s\"", dimension.getField().get().getName());
                // The global- prefix marks a cross-reference: a regular device or timing data
                // whose dimension comes from a field of the global device. Inside the global
                // device itself the plain attribute is used.
                if (!isGlobalDevice && dimension.getField().get() instanceof DeviceFieldInstance && ((DeviceFieldInstance)dimension.getField().get()).getDeviceInstance() instanceof GlobalDeviceInstance ) {
                    fieldNameRef = "global-"+fieldNameRef;
                }
                sb.append(fieldNameRef);
            }
            else {
                sb.append(String.format("value=\"%d\"", dimension.getDimension()));
            }
        }
    }
    
    private void serializeMultidimField(final StringBuilder sb, final MultiDimFieldInstance field, boolean isGlobalDevice) {
        sb.append(String.format("<%s%s>", field.getName(),
            field.getIdRef() == null ? "" : " idref=\"" + field.getIdRef() + "\""));
        // Only FUNCTION and ARRAY types get dimension elements; any other field type writes just
        // the optional value.
        switch (field.getFieldType()) {
        	case FUNCTION:
        		// One dimension is a point count. Two are a function count plus an optional point
        		// count. Other sizes write no dimension element. The first Optional must be
        		// present, since get() throws otherwise.
        		if (field.getDimensions().size() == 1) {
        			sb.append("<number-of-points ");
        			serializeDimension(sb, field.getDimensions().get(0).get(), isGlobalDevice);
        			sb.append("/>");
        		} else if(field.getDimensions().size() == 2) {
        		    sb.append("<number-of-functions ");
                    serializeDimension(sb, field.getDimensions().get(0).get(), isGlobalDevice);
                    sb.append("/>");
                    if(field.getDimensions().get(1).isPresent()) {
                        sb.append("<number-of-points ");
                        serializeDimension(sb, field.getDimensions().get(1).get(), isGlobalDevice);
                        sb.append("/>");
                    }
        		}
        		break;
        	case ARRAY:
        		// A one-dimensional array uses a plain dim element. Otherwise each present
        		// dimension is numbered from 1, so [a, absent, c] gives dim1 and dim3, and an
        		// empty list writes nothing.
        		if(field.getDimensions().size() == 1) {
        			sb.append("<dim ");
        			serializeDimension(sb, field.getDimensions().get(0).get(), isGlobalDevice);
        			sb.append("/>");
        		}
        		else for (int i = 0; i < field.getDimensions().size(); i++) {
        			int dimension = i + 1;
        			if(field.getDimensions().get(i).isPresent()) {
        			    sb.append(String.format("<dim%d ", dimension));
        			    serializeDimension(sb, field.getDimensions().get(i).get(), isGlobalDevice);
        			    sb.append("/>");
        			}
        		}
        		break;
        	default:
        		break;}
        // The value element is optional here, unlike plain fields, which always carry one.
        if (field.getValueAsString() != null) {
            sb.append(String.format("<value>%s</value>", field.getValueAsString()));
        }
        sb.append(String.format("</%s>", field.getName()));
    }

    /**
     * Always writes a value element; a null value becomes the text null through String.format.
     */
    private void serializeFieldInstance(final StringBuilder sb, final FieldInstance field) {
        sb.append(String
            .format("<%s%s><value>%s</value></%s>", field.getName(),
                field.getIdRef() == null ? "" : " idref=\"" + field.getIdRef() + "\"", field.getValueAsString(),
                field.getName()));
    }

    /**
     * A structured field carries its data as attributes of one self-closing element, in the order
     * getAttributes returns them.
     */
    private void serializeStructuredField(final StringBuilder sb, final StructuredDeviceField field) {
        sb.append("<"+field.getName());
        if(field.getIdRef() != null){
            sb.append(" idref=\""+field.getIdRef()+"\"");
        }
        for(final String attribute:field.getAttributes()){
            sb.append(" "+attribute+"=\""+field.getValue(attribute)+"\"");
        }
        sb.append("/>");
    }
    
    /**
     * The class-level events-mapping holds the event definitions with their configurations and is
     * left out when the class has no events. Each device's events-mapping only refers to these
     * configurations by name.
     */
    private void serializeClassEventMappings(final StringBuilder sb, final FesaClassInstance classInstance) {
        if (!classInstance.getEventInstances().isEmpty()) {
            sb.append("<events-mapping>");
            for (final EventInstance event : classInstance.getEventInstances()) {
                serializeEvent(sb, event);
            }
            sb.append("</events-mapping>");
        }
    }

    /**
     * Each configuration is wrapped in an event-configuration element and sent, by concrete type,
     * to a writer that emits a type-named element. An unrecognised type throws and abandons the
     * whole serialization.
     */
    private void serializeEvent(final StringBuilder sb, final EventInstance event) {
        sb.append(String.format("<%s%s>", event.getName(),
            event.getIdRef() == null ? "" : " idref=\"" + event.getIdRef() + "\""));
        // Configuration sequences
        for (final EventConfig<?> eventConfig : event.getEventConfigs()) {
            sb.append(String.format("<event-configuration name=\"%s\">", eventConfig.getName()));
            if (eventConfig instanceof TimerEventConfig) {
                serializeTimerEventConfig(sb, (TimerEventConfig) eventConfig);
            } else if (eventConfig instanceof TimingEventConfig) {
                serializeTimingEventConfig(sb, (TimingEventConfig) eventConfig);
            } else if (eventConfig instanceof CustomEventConfig) {
                serializeCustomEventConfig(sb, (CustomEventConfig) eventConfig);
            } else if (eventConfig instanceof OnDemandEventConfig) {
                serializeOnDemandEventConfig(sb, (OnDemandEventConfig) eventConfig);
            } else if (eventConfig instanceof OnSubscriptionEventConfig) {
                serializeOnSubscriptionEventConfig(sb, (OnSubscriptionEventConfig) eventConfig);
            } else {
                throw new RuntimeException("Unknown event configuration type");
            }
            sb.append("</event-configuration>");
        }
        // Unused event configuration
        sb.append("<unused-event-configuration name=\"" + event.getUnusedEventConfigName() + "\"/>");
        sb.append(String.format("</%s>", event.getName()));
    }

    /**
     * A forwarding entry names the target event class and its configuration as attributes of one
     * self-closing element.
     */
    private void serializeForwardingEvent(final StringBuilder sb, final ForwardingEvent forwardingEvent) {
        sb.append(String.format("<forward-event event-class-name=\"%s\" event-configuration=\"%s\"/>",
            forwardingEvent.getClassName(), forwardingEvent.getEventConfigurationName()));
    }

    /**
     * All five config writers share one shape: a type-named wrapper, one element per event
     * element, then the forward-event entries. Only the element content differs.
     */
    private void serializeTimerEventConfig(final StringBuilder sb, final TimerEventConfig<TimerEventElement> eventConfig) {
        sb.append("<Timer>");
        for (final TimerEventElement timerElement : eventConfig.getElements()) {
            final Integer period = timerElement.getPeriod();
            // period is boxed; a null period is printed as the text null, since the formatter
            // writes null for a null argument.
            sb.append(String.format("<timer-event period=\"%d\"/>", period));
        }
        for (final ForwardingEvent forwardingEvent : eventConfig.getForwardingEvents()) {
            serializeForwardingEvent(sb, forwardingEvent);
        }
        sb.append("</Timer>");
    }

    private void serializeTimingEventConfig(final StringBuilder sb, final TimingEventConfig<TimingEventElement> eventConfig) {
        sb.append("<Timing>");
        for (final TimingEventElement timingElement : eventConfig.getElements()) {
            sb.append(String.format("<hardware-event name=\"%s\"/>", timingElement.getEventName()));
        }
        for (final ForwardingEvent forwardingEvent : eventConfig.getForwardingEvents()) {
            serializeForwardingEvent(sb, forwardingEvent);
        }
        sb.append("</Timing>");
    }

    private void serializeCustomEventConfig(final StringBuilder sb, final CustomEventConfig<CustomEventElement> eventConfig) {
        sb.append("<Custom>");
        for (final CustomEventElement customElement : eventConfig.getElements()) {
            // Custom elements are named after their event source, with the event's name in the
            // custom-event attribute.
            sb.append(String.format("<%s custom-event=\"%s\"/>",
                							customElement.getCustomEventSourceName(),
                							customElement.getCustomEventName()));
        }
        for (final ForwardingEvent forwardingEvent : eventConfig.getForwardingEvents()) {
            serializeForwardingEvent(sb, forwardingEvent);
        }
        sb.append("</Custom>");
    }

    private void serializeOnDemandEventConfig(final StringBuilder sb, final OnDemandEventConfig<OnDemandEventElement> eventConfig) {
        sb.append("<OnDemand>");
        for (final OnDemandEventElement onDemandElement : eventConfig.getElements()) {
            sb.append(String.format("<on-demand-event-source-ref name=\"%s\"/>", onDemandElement.getEventRef()));
        }
        for (final ForwardingEvent forwardingEvent : eventConfig.getForwardingEvents()) {
            serializeForwardingEvent(sb, forwardingEvent);
        }
        sb.append("</OnDemand>");
    }
    
    private void serializeOnSubscriptionEventConfig(final StringBuilder sb, final OnSubscriptionEventConfig<OnSubscriptionEventElement> eventConfig) {
        sb.append("<OnSubscription>");
        for (final OnSubscriptionEventElement onSubscriptionElement : eventConfig.getElements()) {
            // Subscription elements carry context, device and property as attributes, in that
            // fixed order.
            sb.append(String.format("<on-subscription-event context=\"%s\" device=\"%s\" property=\"%s\"/>",
                onSubscriptionElement.getContext(),
                onSubscriptionElement.getDeviceName(),
                onSubscriptionElement.getProperty()));
        }
        for (final ForwardingEvent forwardingEvent : eventConfig.getForwardingEvents()) {
            serializeForwardingEvent(sb, forwardingEvent);
        }
        sb.append("</OnSubscription>");
    }

}
