/*
 * Reads a class's xsd design schema, reached from a FEC instantiation schema through the includes
 * of its deploy-unit schema, to learn how instance XML for that class is shaped: which
 * timing-domain-data fields exist with their kinds and dimensions, which event type each
 * events-mapping entry allows, and which device tags are declared. It also pretty-prints XML and
 * reads the instantiation schema path from a document. Every schema lookup starts at
 * getDesignInstantiationSchema and re-parses the files on each call, keeping no state between
 * calls. Timing fields flow from getTimingDomainDataFields through
 * getXsdTimingFieldSequenceElement and parseXsdTimingField into the field and dimension parsers,
 * with one map of dimension references shared across all fields and resolved at the end. Schema
 * failures are logged and turned into false, null or empty results, while formatXml throws.
 */
package cern.fesa.model.instance.serialize.util;

import cern.fesa.model.instance.FesaClassInstance;
import cern.fesa.model.instance.mutable.MutableDimension;
import cern.fesa.model.instance.mutable.MutableFieldInstance;
import cern.fesa.model.instance.mutable.MutableMultiDimFieldInstance;
import cern.fesa.model.instance.mutable.impl.MutableDeviceFieldInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableDimensionImpl;
import cern.fesa.model.instance.mutable.impl.MutableMultiDimFieldInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingFieldInstanceImpl;
import cern.fesa.model.instance.util.DeviceFieldCategory;
import cern.fesa.model.instance.util.EventInstanceType;
import cern.fesa.model.instance.util.MultiDimensionalFieldType;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All members are static; each public method receives the schema path and class instance it needs
 * on every call.
 */
public class XmlSerializerUtils {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(XmlSerializerUtils.class);
	
	// Tags parsed when reading design schema
	private static final String XSD_ATTRIBUTE_TAG = "xsd:attribute";
	/**
	 * These names carry the literal xsd: prefix, and getElementsByTagName matches the qualified
	 * node name, so a schema written with another prefix finds none of them.
	 */
	private static final String XSD_ELEMENT_TAG = "xsd:element";
	private static final String XSD_CHOICE_TAG = "xsd:choice";
	private static final String XSD_COMPLEX_TYPE_TAG = "xsd:complexType";
	private static final String XSD_INCLUDE_TAG = "xsd:include";
	private static final String XSD_SEQUENCE_TAG = "xsd:sequence";
	
	/**
	 * Determine if the timing domain data field with the given name is
	 * a timing field or another type of Field 
	 */
	public static boolean isTimingField(String instanceSchemaLocation, String timingDomainDataFieldName, FesaClassInstance classInstance) {

		// Each call locates and re-parses the design schema; parseXsdTimingField calls this once
		// per field, so reading N fields repeats the lookup and parse N extra times.
		File fDesignSchema = getDesignInstantiationSchema(instanceSchemaLocation, classInstance);
		
		try {
			Document schema = XmlUtils.buildDocument(fDesignSchema);
			
			// Find the timing domain data field
			NodeList nl = schema.getElementsByTagName(XSD_ELEMENT_TAG);
			Element eField = null;
			int i = 0;
			// Stops at the first xsd:element anywhere in the schema, in document order, whose name
			// equals the field name.
			do{
				Element e = (Element) nl.item(i);
				if(e.getAttribute(XmlSerializerConstants.NAME_ATTR).equals(timingDomainDataFieldName)){
					eField = e;
				}
				++i;
			} while(i < nl.getLength() && eField == null);
			
			if(eField != null){
				// Check the type
				Element eValue = (Element) eField.getElementsByTagName(XSD_ELEMENT_TAG).item(0);
				// A field counts as a timing field only when the first xsd:element nested in its
				// declaration has type TimingFieldNameType; no matching declaration gives false.
				if(eValue.getAttribute("type").equals("TimingFieldNameType")){
					return true;
				}
			}
			return false;
			
		} catch (IllegalArgumentException|ParserConfigurationException|SAXException|IOException e){
			// Parse failures are logged and reported as false, so callers cannot tell an
			// unreadable schema from a field that is not a timing field.
			LOGGER.error(String.format("Unable to determine type of timing domain data field (design class of %s)", classInstance.getName()));
		}
		return false;
	}
	
	/**
	 * Get all timing domain fields of a FESA Class Instance belonging to the FESA Class defined 
	 * in the given xsd design schema (fec instantiation schema of the device + design schema name)
	 */
	public static List<MutableFieldInstance> getTimingDomainDataFields(String instanceSchemaLocation, FesaClassInstance classInstance){
		List<MutableFieldInstance> fields = new ArrayList<MutableFieldInstance>();
		
		// Null when the design schema or the class's timing-domain-data type is not found or
		// cannot be parsed, which gives an empty list.
		Element eFieldSequence = getXsdTimingFieldSequenceElement(instanceSchemaLocation, classInstance);
		
		if(eFieldSequence == null){
			return fields;
		}
	
		// Filled during parsing: each dimension whose size comes from a config field of this class
		// is mapped to that field's name, because the referenced field may be declared after the
		// field that uses it.
		Map<MutableDimension, String> dimFieldRefs = new HashMap<MutableDimension, String>();
		NodeList nl = eFieldSequence.getChildNodes();
		// Only element children are parsed; whitespace text and comments between the declarations
		// are skipped.
		for(int i = 0; i < nl.getLength(); ++i){
			Node n = nl.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE){
				fields.add(parseXsdTimingField((Element)n, dimFieldRefs, classInstance, instanceSchemaLocation));
			}
		}
		
		// Fill cross references for dimensions
		Map<String, MutableFieldInstance> fieldByName = new HashMap<String, MutableFieldInstance>();
		// Once every field exists, fields are indexed by name and each pending dimension gets its
		// field; a name with no matching field sets null, and for duplicate names the later field
		// wins.
		fields.stream().forEach( x -> fieldByName.put(x.getName(), x));
		for(Map.Entry<MutableDimension, String> entry : dimFieldRefs.entrySet() ){
			entry.getKey().setField(fieldByName.get(entry.getValue()));
		}
		
		return fields;
	}
	 
	/**
	 * Retrieve the sequence Element containing all the timing domain data fields
	 */
	private static Element getXsdTimingFieldSequenceElement(String instanceSchemaLocation, FesaClassInstance classInstance){
		// Example of the type looked up below: class Foo gives the complex type name
		// FooTimingDomainDataType.
		File fDesignSchema = getDesignInstantiationSchema(instanceSchemaLocation, classInstance);
		
		Element fieldSequence = null;
		
		try {	
			Document schema = XmlUtils.buildDocument(fDesignSchema);
			
			NodeList nl = schema.getElementsByTagName(XSD_COMPLEX_TYPE_TAG);
			Element eTimingDomain = null;
			int i = 0;
			do{
				Element e = (Element) nl.item(i);
				if(e.getAttribute(XmlSerializerConstants.NAME_ATTR).equals(classInstance.getName() + "TimingDomainDataType")){
					eTimingDomain = e;
				}
				++i;
			} while(i < nl.getLength() && eTimingDomain == null);
			
			if(eTimingDomain == null){
				return fieldSequence;
			}
			
			// The first xsd:element inside that type is taken as the configuration element, and
			// the first xsd:sequence inside it as the list of field declarations.
			Element eConfiguration = (Element) eTimingDomain.getElementsByTagName(XSD_ELEMENT_TAG).item(0);
			fieldSequence = (Element) eConfiguration.getElementsByTagName(XSD_SEQUENCE_TAG).item(0);
			
			return fieldSequence;

		} catch (IllegalArgumentException|ParserConfigurationException|SAXException|IOException e){
			// Parse failures are logged and return null, the same result as when the type is not
			// found.
			LOGGER.error(String.format("Unable to retrieve the timing domain data fields (design class of %s)", classInstance.getName()));
		}
		return fieldSequence;
	}	
	
	/**
	 * Parse a timing field (mutable device, multidimensional or timing field)
	 */
	private static MutableFieldInstance parseXsdTimingField(Element eField, Map<MutableDimension, String> dimFieldRefs, FesaClassInstance classInstance, String instanceSchemaLocation){
		
		String fieldName = eField.getAttribute(XmlSerializerConstants.NAME_ATTR);
		NodeList attrChildren = eField.getElementsByTagName(XSD_ATTRIBUTE_TAG);
		
		// Last child should be an IDReference to the timing domain data of the class to which the field belongs 
		Element id = (Element) attrChildren.item(attrChildren.getLength()-1);
		String idRef = id.getAttribute("fixed");
		
		// If this is not a timing field, parse the field attributes
		MutableFieldInstance result;
		// Timing fields carry no dimensions and are created directly with an empty second
		// argument; other fields are described by the xsd:element entries of their first nested
		// sequence.
		if(isTimingField(instanceSchemaLocation, fieldName, classInstance)){
			result = new MutableTimingFieldInstanceImpl(fieldName, "");
		} else {
			NodeList attributes = ((Element) eField.getElementsByTagName(XSD_SEQUENCE_TAG).item(0)).getElementsByTagName(XSD_ELEMENT_TAG);
			result = parseXsdFieldAttributes(fieldName, attributes, dimFieldRefs, classInstance);
		}
		// The idRef is set on every kind of field, timing or not.
		result.setIdRef(idRef);
		
		return result;
	}
	
	/**
	 * Parse a device or a multi-dimensional field
	 */
	private static MutableFieldInstance parseXsdFieldAttributes(String fieldName, NodeList attributes, Map<MutableDimension, String> dimFieldRefs, FesaClassInstance classInstance){
		// We are parsing a Mutable device field
		if(attributes.getLength() == 1){
			// A single nested element means no dimension elements precede the value, so the field
			// is a plain configuration device field with no dimensions.
			return new MutableDeviceFieldInstanceImpl(fieldName, "", DeviceFieldCategory.CONFIGURATION, null);
		}
		
		// We are parsing a multi-dimensional field
		MutableMultiDimFieldInstance field = initializeMultiDimFieldFromXsd(fieldName, attributes);
		
		// The element count decides the dimensions: the last element is never read as a dimension,
		// so two elements give one dimension from item 0 and three give two from items 0 and 1.
		String firstDimensionName = ((Element) attributes.item(0)).getAttribute(XmlSerializerConstants.NAME_ATTR);
		// Example: elements dim2 and value give an empty first dimension followed by one parsed
		// from dim2, keeping dim2 in second position.
		if(firstDimensionName.equals(XmlSerializerConstants.DIM2_TAG)){
			field.addDimension(Optional.empty());
		}
		field.addDimension(Optional.of(parseDimensionFromXsd((Element) attributes.item(0), dimFieldRefs, classInstance)));
		
		// Only exactly three elements add a second parsed dimension; any other count above one
		// adds just the dimension from item 0.
		if(attributes.getLength() == 3){
			field.addDimension(Optional.of(parseDimensionFromXsd((Element) attributes.item(1), dimFieldRefs, classInstance)));
		}
		
		return field;
	}
	
	/**
	 * Initialize a multi-dimensional field from an xml definition
	 */
	private static MutableMultiDimFieldInstance initializeMultiDimFieldFromXsd(String fieldName, NodeList attributes){
		// Only the first element's name decides between ARRAY and FUNCTION; a name outside the
		// five cases below returns null.
		MutableMultiDimFieldInstance field = null;
		Element firstDimension = (Element) attributes.item(0);
		String firstDimensionName = firstDimension.getAttribute(XmlSerializerConstants.NAME_ATTR);
		switch(firstDimensionName){
		case XmlSerializerConstants.DIM_TAG:
		case XmlSerializerConstants.DIM1_TAG:
		case XmlSerializerConstants.DIM2_TAG:
			field = new MutableMultiDimFieldInstanceImpl(fieldName, "", DeviceFieldCategory.CONFIGURATION, null, MultiDimensionalFieldType.ARRAY);
			break;
		case XmlSerializerConstants.NUMBER_OF_POINTS_TAG:
		case XmlSerializerConstants.NUMBER_OF_FUNCTIONS_TAG:
			field = new MutableMultiDimFieldInstanceImpl(fieldName, "", DeviceFieldCategory.CONFIGURATION, null, MultiDimensionalFieldType.FUNCTION);
			break;
		}
		return field;
	}
	
	/**
	 * Parse a dimension from xml definition
	 */
	private static MutableDimension parseDimensionFromXsd(Element dimensionElement, Map<MutableDimension, String> dimFieldRefs, FesaClassInstance classInstance){
		MutableDimensionImpl impl = null;
		
		// Only the first xsd:attribute nested in the dimension element is read, and its name
		// selects how the dimension gets its size.
		Element attribute = (Element) dimensionElement.getElementsByTagName(XSD_ATTRIBUTE_TAG).item(0);
		
		switch(attribute.getAttribute(XmlSerializerConstants.NAME_ATTR)){
		case XmlSerializerConstants.VALUE_ATTR:
			// A value attribute gives a dimension built with 0 and no field link.
			impl = new MutableDimensionImpl(0);
			break;
		case XmlSerializerConstants.CONFIG_FIELD_NAME_REF_ATTR:
			// A local config field cannot be linked yet because it may not be parsed; the empty
			// dimension is recorded in dimFieldRefs and getTimingDomainDataFields links it after
			// all fields exist.
			String fieldName = attribute.getAttribute("fixed");
			impl = new MutableDimensionImpl();
			dimFieldRefs.put(impl, fieldName);
			break;
		case XmlSerializerConstants.GLOBAL_CONFIG_FIELD_NAME_REF_ATTR:
			String globalFieldName = attribute.getAttribute("fixed");
			// A global config field is resolved at once, since it is looked up on the class's
			// global device instance rather than among the fields being parsed.
			impl = new MutableDimensionImpl((MutableFieldInstance) classInstance.getGlobalDeviceInstance().getField(globalFieldName));
			break;
		default:
			// An unrecognised attribute name is logged and the method returns null.
			LOGGER.error("Unknown dimension type while parsing from xsd");
			break;
		}
		
		
		return impl;
	}
	
	/**
	 * Build a map of all the possible events and their
	 * associated event instance type based on the xsd design schema 
	 */
	public static Map<String, EventInstanceType> parseEventTypes(File designSchema, FesaClassInstance classInstance){
		// Returns an empty map when designSchema is null or parsing fails, but null when no
		// events-mapping type or no sequence inside it is found, so callers must handle both
		// results.
		Map<String, EventInstanceType> eventTypes = new HashMap<String, EventInstanceType>();
		
		if(designSchema != null){
			try {	
				Document dClassSchema = XmlUtils.buildDocument(designSchema);
				
				// Find the correct events mapping element
				NodeList nd = dClassSchema.getElementsByTagName(XSD_COMPLEX_TYPE_TAG);
				Element eEvtMappings = null;
				// Uses the first complex type whose name ends with EventsMappingType; any later
				// one in the same schema is ignored.
				for(int i = 0; i < nd.getLength(); ++i){
					Element e = (Element) nd.item(i);
					if(e.getAttribute(XmlSerializerConstants.NAME_ATTR).endsWith("EventsMappingType")){
						eEvtMappings = e;
						break;
					}
				}
				if(eEvtMappings == null){
					return null;
				}
				
				// Find all the events defined in events-mapping tag
				nd = eEvtMappings.getElementsByTagName(XSD_SEQUENCE_TAG);
	
				if(nd.getLength() == 0){
					return null;
				} else{
					// Only element children of the first sequence are events, each keyed by its
					// name attribute; a repeated name keeps the later entry's type.
					nd = nd.item(0).getChildNodes();
					for(int i = 0; i < nd.getLength(); ++i){
						if(nd.item(i).getNodeType() == Node.ELEMENT_NODE){
							Element eEvent = (Element) nd.item(i);
							
							Element eChoice = (Element) eEvent.getElementsByTagName(XSD_CHOICE_TAG).item(0);
							String eventName = eEvent.getAttribute(XmlSerializerConstants.NAME_ATTR);
							// An event whose first xsd:choice offers more than one xsd:element
							// maps to Generic; with exactly one, that element's name, e.g. Timing,
							// is passed to EventInstanceType.getEnum.
							if(eChoice.getElementsByTagName(XSD_ELEMENT_TAG).getLength() > 1){
								// If there are more than one child element, identify as Generic event
								String type = "Generic";
								eventTypes.put(eventName, EventInstanceType.getEnum(type));
							} else {
								Element eType = (Element) eChoice.getElementsByTagName(XSD_ELEMENT_TAG).item(0);
								String type = eType.getAttribute(XmlSerializerConstants.NAME_ATTR);
								eventTypes.put(eventName, EventInstanceType.getEnum(type));
							}
						}
					}
				}
				
				return eventTypes;
				
			} catch (ParserConfigurationException|SAXException|IOException e){
				LOGGER.error(String.format("Unable to parse events type information from xsd design schema (design class of %s)", classInstance.getName()));
			}
		}
		return eventTypes;
	}
	
	/**
	 * Determine if the XML tag tagName should be present for the given device
	 */
	public static boolean isDeviceTagMandatory(String instanceSchemaLocation, String tagName, FesaClassInstance classInstance, boolean globalDevice){
		File designSchema = getDesignInstantiationSchema(instanceSchemaLocation, classInstance);
		if(designSchema == null){
			LOGGER.warn("Design schema not found, field tags may be incorrect for the device when writing the instance file.");
			return false;
		}
		
		try {
			Document document = XmlUtils.buildDocument(designSchema);
			// The type name is built from the class name: class Foo gives FooDeviceInstanceType,
			// or FooGlobalDeviceInstanceType for the global device.
			String tag = "DeviceInstanceType";
			if(globalDevice){
				tag = "Global" + tag;
			}
			tag = classInstance.getName() + tag;
			
			// The tag counts as mandatory when XmlUtils.getFirstChildElement returns an
			// xsd:element named tagName under that type; a missing schema or a parse failure gives
			// false.
			Element e = XmlUtils.getFirstChildElement(document.getDocumentElement(), XSD_COMPLEX_TYPE_TAG, tag);
			
			return XmlUtils.getFirstChildElement(e, XSD_ELEMENT_TAG, tagName) != null;
		} catch (ParserConfigurationException|SAXException|IOException e){
			LOGGER.error("Unable to parse design schema for class "+ classInstance.getName() +".");
		}
		
		return false;
	}
	
	/**
	 * Use to pretty format an xml string (ie : with indentations)
	 * @return The pretty formatted String
	 */
	public static String formatXml(String xml){
	    try{
	        // Runs an identity Transformer that only reserialises the input; OutputKeys.INDENT
	        // turns on line breaks and the Apache xslt indent-amount property sets four spaces per
	        // level.
	        Source xmlInput = new StreamSource(new StringReader(xml));
	        StringWriter stringWriter = new StringWriter();
	        StreamResult xmlOutput = new StreamResult(stringWriter);
	        TransformerFactory transformerFactory = TransformerFactory.newInstance();
	        Transformer transformer = transformerFactory.newTransformer(); 
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
	        transformer.transform(xmlInput, xmlOutput);
	        
	        return xmlOutput.getWriter().toString();

	    } catch(Exception e){
	        // Unlike the schema helpers in this class, any failure, including malformed input, is
	        // rethrown unchecked rather than logged.
	        throw new RuntimeException("Error formatting XML", e);
	    }
	}
	
	/**
	 * Get the filepath of the fec instantiation schema
	 */
	public static String getInstantiationSchemaLocation(Document instantiationDocument){
		Element instantiationUnit = instantiationDocument.getDocumentElement();
		
		// String.replace removes every occurrence of file:, e.g. file:schemas/fec.xsd gives
		// schemas/fec.xsd; a root without the attribute yields an empty string.
		return instantiationUnit.getAttribute(XmlSerializerConstants.NAMESPACE_SCHEMA_LOCATION_ATTR).replace("file:", "");
	}
	
	/**
	 * Locate the xsd design schema of the class by following the includes of the
	 * fec instantiation schema and of the deploy unit schema
	 */
	public static File getDesignInstantiationSchema(String instanceSchemaLocation, FesaClassInstance classInstance){
		// A null location returns null without logging, which callers treat like a schema that was
		// not found.
		if(instanceSchemaLocation == null){
			return null;
		}

		File fecInstantiationSchema = new File(instanceSchemaLocation);
		try {
				// Only the first xsd:include of the FEC instantiation schema is followed, and its
				// target is taken as the deploy-unit schema.
				NodeList nodeList = XmlUtils.buildDocument(fecInstantiationSchema).getElementsByTagName(XSD_INCLUDE_TAG);
				Element schemaDU = (Element) nodeList.item(0);
				String schemaDUName = schemaDU.getAttribute("schemaLocation");
	
				/* Set folder path of the schema */
				String fecSchemaLocation = instanceSchemaLocation;
				String[] spl = fecSchemaLocation.split("/");
				String fileName = spl[spl.length - 1];
				String folder = fecSchemaLocation.substring(0, fecSchemaLocation.lastIndexOf(fileName));
				File deployUnitSchema = new File(folder + schemaDUName);
	
				nodeList = XmlUtils.buildDocument(deployUnitSchema).getElementsByTagName(XSD_INCLUDE_TAG);
	
				File designSchema = null;
				for (int i = 0; i < nodeList.getLength(); i++) {
					
					String location = ((Element) nodeList.item(i)).getAttribute("schemaLocation");
					String schemaLocation;
					// Includes starting with / are used as absolute paths; all others resolve
					// against the FEC schema's folder, not against the deploy-unit schema's own
					// location.
					if(location.startsWith("/")){
						schemaLocation = location;
					} else {
						schemaLocation = folder + location;
					}
					File schemaFile = new File(schemaLocation);
					// Includes whose file does not exist are skipped without logging.
					if(schemaFile.exists()){
						Document documentClassSchema = XmlUtils.buildDocument(schemaFile);
						NodeList complexTypes = documentClassSchema.getElementsByTagName(XSD_COMPLEX_TYPE_TAG);
						Element eventMappings = null;
						for(int j = 0; j < complexTypes.getLength(); ++j){
							Element e = (Element) complexTypes.item(j);
							if(e.getAttribute(XmlSerializerConstants.NAME_ATTR).endsWith("EventsMappingType")){
								eventMappings = e;
								break;
							}
						}
						
						if(eventMappings != null) {
							String nodeName = eventMappings.getAttribute(XmlSerializerConstants.NAME_ATTR);
							// The part of the name before EventsMappingType must equal the class
							// name, e.g. FooEventsMappingType matches class Foo; the first
							// included schema that matches wins.
							int subIndex = nodeName.lastIndexOf("EventsMappingType");
							
							if(nodeName.substring(0, subIndex).equals(classInstance.getName())){
								designSchema = schemaFile;
								break;
							}
						}
					}
				}
				if(designSchema == null){
					// Throwing here sends the not-found case to the same warning and null result
					// as parse failures.
					throw new IOException();
				}
			
			return designSchema;
		} catch (ParserConfigurationException|SAXException|IOException e){
			LOGGER.warn(String.format("Unable to locate xsd class schema (design class of %s), try to re-synchronize the code", classInstance.getName()));
		}
		
		return null;
	}
}
