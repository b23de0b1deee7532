package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class design (".design", root "equipment-model"). Its header is "information" with
 * "class-name", "class-major-version", "class-minor-version", "class-tiny-version", "state" and
 * "fesa-version"; properties sit in "interface/{device-interface|global-interface}/{setting|acquisition}",
 * actions in "actions", fields in "data/{device-data|global-data}/{configuration|setting|acquisition}",
 * and custom types ("enum", "bit-enum", "state-enum", "struct", "constant", each with a name) in
 * "custom-types".
 */
public class DesignClass extends FesaEntity {

	/**
	 * Three steps below "interface": interface kind, group, property; unlike the fields the steps
	 * are not filtered by name, so any element at that depth counts as a property.
	 */
	private static final String PROPERTIES_XPATH = "/equipment-model/interface/*/*/*";

	/**
	 * Only direct children of "actions".
	 */
	private static final String ACTIONS_XPATH = "/equipment-model/actions/*";

	private static final String CUSTOM_TYPES_XPATH = "/equipment-model/custom-types/*";

	/**
	 * Only the device and global data, and only their configuration, setting and acquisition
	 * groups; other elements under "data" are not fields.
	 */
	private static final String FIELDS_XPATH = "/equipment-model/data/*[self::device-data or self::global-data]"
			+ "/*[self::configuration or self::setting or self::acquisition]/*";

	private static final String CLASS_NAME_TAG = "class-name";

	/**
	 * How a server action is implemented; the text is the value of its "implementation" attribute.
	 */
	public enum ImplementationType {
		/** The framework's default implementation. */
		DEFAULT("default");

		private final String value;

		ImplementationType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * The types of logical event; the text is the value of the "type" attribute of a logical event.
	 */
	public enum LogicalEventType {
		/** Triggered by the timing system. */
		TIMING("timing"),
		/** Triggered by a timer. */
		TIMER("timer"),
		/** Triggered on demand by the class. */
		ON_DEMAND("on-demand"),
		/** Triggered by a subscription to a property. */
		ON_SUBSCRIPTION("on-subscription"),
		/** Triggered by a custom event source. */
		CUSTOM("custom");

		private final String value;

		LogicalEventType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * The kinds of property; the text is the property's element name.
	 */
	public enum PropertyCategory {
		/** A setting property. */
		SETTING("setting-property"),
		/** An acquisition property. */
		ACQUISITION("acquisition-property"),
		/** A command property. */
		COMMAND("command-property"),
		/** An alarm details property. */
		ALARM_DETAILS("alarm-details-property"),
		/** An alarm event property. */
		ALARM_EVENT("alarm-event-property"),
		/** The lab status property. */
		GSI_STATUS("GSI-Status-Property"),
		/** A lab setting property. */
		GSI_SETTING("GSI-Setting-Property"),
		/** A lab acquisition property. */
		GSI_ACQUISITION("GSI-Acquisition-Property");

		private final String elementName;

		PropertyCategory(String elementName) {
			this.elementName = elementName;
		}

		/**
		 * Returns the kind of property of the given element name, or null for another name.
		 */
		public static PropertyCategory getValue(String elementName) {
			// An unknown element name, or null, gives null rather than an exception.
			for (PropertyCategory category : values()) {
				if (category.elementName.equals(elementName)) {
					return category;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return elementName;
		}
	}

	/**
	 * The kinds of field; the text is the name of the element holding the field.
	 */
	public enum FieldCategory {
		/** A configuration field. */
		CONFIGURATION("configuration"),
		/** A setting field. */
		SETTING("setting"),
		/** An acquisition field. */
		ACQUISITION("acquisition");

		private final String elementName;

		FieldCategory(String elementName) {
			this.elementName = elementName;
		}

		/**
		 * Returns the kind of field held by an element of the given name, or null for another name.
		 */
		public static FieldCategory getValue(String parentElementName) {
			// The null for any other name is what DesignClassUtils.getFieldGSIPropertyCategory
			// rejects.
			for (FieldCategory category : values()) {
				if (category.elementName.equals(parentElementName)) {
					return category;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return elementName;
		}
	}

	/**
	 * Wraps the given design document.
	 */
	public DesignClass(Document document) {
		super(document);
	}

	/**
	 * Returns the class name.
	 */
	@Override
	public String getName() throws FesaException {
		return getInformationText(CLASS_NAME_TAG);
	}

	/**
	 * Changes the class name.
	 */
	@Override
	public void setName(String name) throws FesaException {
		setInformationText(CLASS_NAME_TAG, name);
	}

	/**
	 * Returns the class version.
	 */
	@Override
	public Version getVersion() throws FesaException {
		// Assembled from the header's three version elements, unlike a deploy unit's single
		// version text.
		DesignClassHeader header = getHeader();
		return new Version(header.getMajorVersion(), header.getMinorVersion(), header.getTinyVersion());
	}

	/**
	 * Returns the header of the class ("information").
	 *
	 * @throws FesaException if the design has no header
	 */
	public DesignClassHeader getHeader() throws FesaException {
		return new DesignClassHeader(getInformation());
	}

	/**
	 * Returns the property elements of the device and the global interface, in document order.
	 */
	public List<Element> getPropertyElements() throws FesaException {
		return getElements(PROPERTIES_XPATH);
	}

	/**
	 * Returns the property of the given name, or null if there is none.
	 */
	public Element getPropertyByName(String name) throws FesaException {
		// With repeated names the first property wins; no match gives null, whereas
		// getActionByName throws.
		return byName(getPropertyElements(), name);
	}

	/**
	 * Returns the names of the properties.
	 */
	public Set<String> getPropertyNames() throws FesaException {
		// A repeated name appears once, at the place of its first occurrence.
		return new LinkedHashSet<>(names(getPropertyElements()));
	}

	/**
	 * Returns the action elements (server and real-time actions), in document order.
	 */
	public List<Element> getActionElements() throws FesaException {
		return getElements(ACTIONS_XPATH);
	}

	/**
	 * Returns the names of the actions.
	 */
	public Set<String> getActionNames() throws FesaException {
		return new LinkedHashSet<>(names(getActionElements()));
	}

	/**
	 * Returns the action of the given name.
	 *
	 * @throws FesaException if there is no such action
	 */
	public Element getActionByName(String name) throws FesaException {
		// The null from the lookup becomes an exception here, unlike in getPropertyByName.
		Element action = byName(getActionElements(), name);
		if (action == null) {
			throw new FesaException("The design has no action named " + name);
		}
		return action;
	}

	/**
	 * Returns the custom type elements (enums, structs, constants...), in document order.
	 */
	public List<Element> getCustomTypeElements() throws FesaException {
		return getElements(CUSTOM_TYPES_XPATH);
	}

	/**
	 * Returns the field elements of the device and the global data, in document order.
	 */
	public List<Element> getFieldElements() throws FesaException {
		return getElements(FIELDS_XPATH);
	}

	/**
	 * Returns the names of the constants.
	 */
	public List<String> getCustomConstantNames() throws FesaException {
		return customTypeNames("constant");
	}

	/**
	 * Returns the names of the state enums.
	 */
	public List<String> getStateEnumNames() throws FesaException {
		return customTypeNames("state-enum");
	}

	/**
	 * Returns the names of the enums.
	 */
	public List<String> getEnumNames() throws FesaException {
		return customTypeNames("enum");
	}

	/**
	 * Returns the names of the bit enums.
	 */
	public List<String> getBitEnumNames() throws FesaException {
		return customTypeNames("bit-enum");
	}

	/**
	 * Returns the names of the structs, as a new list.
	 */
	public List<String> getStructNames() throws FesaException {
		return customTypeNames("struct");
	}

	private List<String> customTypeNames(String tagName) throws FesaException {
		List<Element> types = new ArrayList<>();
		for (Element type : getCustomTypeElements()) {
			// Compared by node name, so a prefixed element such as "x:enum" is not counted.
			if (type.getNodeName().equals(tagName)) {
				types.add(type);
			}
		}
		return names(types);
	}

	private static List<String> names(List<Element> elements) {
		List<String> names = new ArrayList<>();
		for (Element element : elements) {
			// getAttribute gives an empty string for an element without a name, so such an element
			// adds "" instead of being skipped.
			names.add(element.getAttribute("name"));
		}
		return names;
	}

	private static Element byName(List<Element> elements, String name) {
		for (Element element : elements) {
			// For the same reason an unnamed element matches the empty name.
			if (element.getAttribute("name").equals(name)) {
				return element;
			}
		}
		return null;
	}
}
