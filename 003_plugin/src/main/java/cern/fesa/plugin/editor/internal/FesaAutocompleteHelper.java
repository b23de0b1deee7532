/*
 * Static helpers that compute auto-completion candidates for an XML editor, given the DOM element
 * under edit. Key references are resolved through the schema's identity constraints: the keyref
 * whose selector matches the element points to a key, whose selector and first field give the
 * candidate values. Other candidates come from the workspace's class projects (names and
 * versions), from a DeviceConfigurationManager service (accelerators, zones, timing domains and
 * fields) and from ClassViewsFinder (names in associated classes). Callers first use the is...
 * predicates to classify an element or attribute, then call the matching getPossible... method;
 * the class keeps no state between calls.
 */
package cern.fesa.plugin.editor.internal;

import cern.fesa.control.finder.ClassViewsFinder;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.SchemaHelper;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.xsd.XSDIdentityConstraintDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class FesaAutocompleteHelper
{
	/**
	 * Used to log query failures, which are swallowed so completion returns fewer values instead
	 * of throwing.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FesaAutocompleteHelper.class);

	/**
	 * These patterns are used with String.matches, so they must match the whole string:
	 * "property-ref" matches REF_MATCHER but a bare "ref" does not.
	 */
	public static final String REF_MATCHER = ".*-ref";
	public static final String CLASS_REF_MATCHER = "association|composition|inheritance|class";
	public static final String DEVICE_CONF_MATCHER = "accelerator|acceleratorZone|timingDomain";
	public static final String CUSTOM_TYPE_SCALARITY_MATCHER = "custom-type-scalar|custom-type-array|custom-type-array2D";
	public static final String CONSTANT_REF_MATCHER = "custom-constant-dim|custom-constant-number-of-functions|custom-constant-number-of-points|custom-constant-dim1|custom-constant-dim2|constant-ref";

	/**
	 * True when either the tag or the attribute name ends in "-ref"; for example tag "event" with
	 * attribute "property-ref" gives true.
	 */
	public static boolean isKeyReference(String elementTag, String attrName)
	{
		if (!elementTag.matches(FesaAutocompleteHelper.REF_MATCHER) && !attrName.matches(FesaAutocompleteHelper.REF_MATCHER))
		{
			return false;
		}

		return true;
	}

	/**
	 * Returns the elements that a key reference may point to, or an empty list when no keyref
	 * constraint on any ancestor selects this element.
	 */
	public static List<Element> getPossibleRefElements(Element element) throws FesaException
	{
		Document xmlDoc = element.getOwnerDocument();

		// Ancestors come nearest first, so the innermost matching constraint wins and the method
		// returns on it.
		List<Element> definitionElements = getAncestorElements(element);
		for (Element defElem : definitionElements)
		{

			List<XSDIdentityConstraintDefinition> constraints = SchemaHelper.findIdentityConstraints(defElem);
			for (XSDIdentityConstraintDefinition c : constraints)
			{
				try
				{
					// Only constraints that reference a key are used, and only when the keyref
					// selector, evaluated from this ancestor, selects the element itself.
					XSDIdentityConstraintDefinition key = c.getReferencedKey();
					if (key != null && XmlUtils.elementMatchXPath(null, defElem, c.getSelector().getValue(), element))
					{

						String keySelector = key.getSelector().getValue();
						FesaEntity entity = FesaEntityFactory.newFesaEntity(xmlDoc);

						List<Element> possibleElements = entity.getElements(defElem, keySelector);

						// Fallback: serialize the document, rebuild it through
						// buildXIncludeDocument and query again. defElem belongs to the old DOM,
						// so its absolute XPath is prefixed to the key selector instead.
						if (possibleElements.isEmpty())
						{
							String docStr = XmlUtils.nodeToString(xmlDoc.getDocumentElement());
							entity = FesaEntityFactory.newFesaEntity(XmlUtils.buildXIncludeDocument(docStr));
							possibleElements = entity.getElements(XmlUtils.xPathFromNode(defElem) + "/" + keySelector);
						}

						return possibleElements;
					}
				}
				catch (Exception e)
				{
					// A failure skips only this constraint; the loops go on to the next one.
					LOGGER.error("Could not query document for auto-completion: {}", e.getMessage());
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Tag-specific branches return early with sorted name sets. Otherwise key values are gathered
	 * as in getPossibleRefElements. The LinkedHashSet keeps the sorted key values first and any
	 * composed-class properties after them.
	 */
	public static Set<String> getPossibleRefValues(Element element) throws FesaException
	{
		Document xmlDoc = element.getOwnerDocument();
		LinkedHashSet<String> values = new LinkedHashSet<String>();
		// The special branches cast this entity to DesignClass, so they require a document the
		// factory turns into one.
		FesaEntity entity = FesaEntityFactory.newFesaEntity(xmlDoc);

		if (element.getTagName().equals("logical-event") && element.hasAttribute("subscribed-property-ref"))
		{
			return getAssociatedClassProps((DesignClass) entity);
		}
		else if (element.getTagName().matches(FesaAutocompleteHelper.CONSTANT_REF_MATCHER)
				&& element.hasAttribute("constant-name-ref"))
		{
			return getPossibleConstants((DesignClass) entity);
		}
		else if (element.getTagName().equals("constant"))
		{
			return getPossibleConstants((DesignClass) entity);
		}
		else if (element.getTagName().matches(FesaAutocompleteHelper.CUSTOM_TYPE_SCALARITY_MATCHER)
				&& element.hasAttribute("data-type-name-ref"))
		{
			return getPossibleCustomEnumsAndStructs(element, (DesignClass) entity);
		}
		else
		{
			List<Element> definitionElements = getAncestorElements(element);
			for (Element defElem : definitionElements)
			{

				List<XSDIdentityConstraintDefinition> constraints = SchemaHelper.findIdentityConstraints(defElem);
				for (XSDIdentityConstraintDefinition c : constraints)
				{
					try
					{
						XSDIdentityConstraintDefinition key = c.getReferencedKey();
						if (key != null && XmlUtils.elementMatchXPath(null, defElem, c.getSelector().getValue(), element))
						{

							String keySelector = key.getSelector().getValue();

							// Unlike getPossibleRefElements, the rebuilt document is always
							// queried and its results merged with the in-document ones. Duplicates
							// collapse later, because values are collected into a TreeSet.
							List<Element> possibleElements = entity.getElements(defElem, keySelector);
							String docStr = XmlUtils.nodeToString(xmlDoc.getDocumentElement());
							if(docStr != null){
								entity = FesaEntityFactory.newFesaEntity(XmlUtils.buildXIncludeDocument(docStr));
								// Locates the rebuilt counterpart of defElem by its absolute
								// XPath, since the original node is not part of the new document.
								Element referenceElement = entity.getSingleElement(XmlUtils.xPathFromNode(defElem));

								if (possibleElements.isEmpty())
								{
									possibleElements = entity.getElements(referenceElement, keySelector);	
								}
								else
								{
									possibleElements.addAll((entity.getElements(referenceElement, keySelector)));
								}
							}
							
							// The key's first field is taken as an attribute selector and its
							// leading character dropped: "@name" becomes "name".
							String keyAttr = key.getFields().get(0).getValue().substring(1);
							SortedSet<String> elements = new TreeSet<>();
							for (Element possibleElement : possibleElements)
							{
								elements.add(possibleElement.getAttribute(keyAttr));
							}

							values.addAll(elements);
							// This break only leaves the constraint loop of the current ancestor;
							// outer ancestors are still scanned and may add more values.
							break;
						}
					}
					catch (Exception e)
					{
						LOGGER.error("Could not query document for auto-completion: {}", e.getMessage());
					}
				}
			}
		}

		// Here entity may be the rebuilt document from the loop above rather than the one made at
		// the start.
		if (element.getTagName().equals("notified-property"))
		{
			SortedSet<String> composedClassProps = getComposedClassProps((DesignClass) entity);
			for (String composedClassProp : composedClassProps)
			{
				values.add(composedClassProp);
			}
		}

		return values;
	}

	/**
	 * Looks at the parent's tag, not the element's own: a node under association, composition,
	 * inheritance or class counts as a class reference.
	 */
	public static boolean isClassReference(Element element)
	{
		Node parent = element.getParentNode();
		if (parent instanceof Element)
		{
			String tag = ((Element) parent).getTagName();
			return tag.matches(CLASS_REF_MATCHER);
		}
		return false;
	}

	/**
	 * Local workspace class names come first, then released ones; names present in both appear
	 * twice.
	 */
	public static List<String> getPossibleClassNames()
	{
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

		List<String> values = ClassProjectLocator.getLocalClassNames(workspaceRoot.getLocation().toFile());
		values.addAll(ClassProjectLocator.getReleasedClassNames());

		return values;
	}

	/**
	 * The header is read from the parent, so sibling tags already filled in supply the name and
	 * higher version parts. Each version level is filtered by the levels above it.
	 */
	public static Collection<String> getPossibleDesignClassHeaderValues(Element element) throws FesaException
	{
		String tag = element.getTagName();

		DesignClassHeader header = new DesignClassHeader(element.getParentNode());

		if (tag.equals("class-name"))
		{
			return getPossibleClassNames();
		}
		else if (tag.equals("class-major-version"))
		{
			return getPossibleMajorVersions(header.getName());
		}
		else if (tag.equals("class-minor-version"))
		{
			return getPossibleMinorVersions(header.getName(), header.getMajorVersion());
		}
		else if (tag.equals("class-tiny-version"))
		{
			return getPossibleTinyVersions(header.getName(), header.getMajorVersion(), header.getMinorVersion());
		}

		return Collections.emptyList();
	}

	/**
	 * Values are strings in a TreeSet, so they sort lexically: versions 9 and 10 come out as "10",
	 * "9".
	 */
	private static SortedSet<String> getPossibleMajorVersions(String className)
	{
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

		List<Version> versions = ClassProjectLocator.getClassVersions(workspaceRoot.getLocation().toFile(), className);
		SortedSet<String> values = new TreeSet<String>();

		for (Version v : versions)
		{
			values.add(Integer.toString(v.major));
		}

		return values;
	}

	/**
	 * Keeps minor numbers only of versions whose major equals the given one.
	 */
	private static SortedSet<String> getPossibleMinorVersions(String className, int major)
	{
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

		List<Version> versions = ClassProjectLocator.getClassVersions(workspaceRoot.getLocation().toFile(), className);
		SortedSet<String> values = new TreeSet<String>();

		for (Version v : versions)
		{
			if (v.major == major)
			{
				values.add(Integer.toString(v.minor));
			}
		}

		return values;
	}

	private static SortedSet<String> getPossibleTinyVersions(String className, int major, int minor)
	{
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

		List<Version> versions = ClassProjectLocator.getClassVersions(workspaceRoot.getLocation().toFile(), className);
		SortedSet<String> values = new TreeSet<String>();

		for (Version v : versions)
		{
			if (v.major == major && v.minor == minor)
			{
				values.add(Integer.toString(v.tiny));
			}
		}

		return values;
	}

	/**
	 * Union of this class's custom constants and those of associated classes, sorted and without
	 * duplicates.
	 */
	private static SortedSet<String> getPossibleConstants(DesignClass design) throws FesaException
	{
		SortedSet<String> constantNames = new TreeSet<>();

		constantNames.addAll(design.getCustomConstantNames());
		constantNames.addAll(getAssociatedClassConstantNames(design));

		return constantNames;
	}

	/**
	 * The parent tag narrows the choice. Under state-field or state-item only state enums are
	 * offered. Under value-item or filter-item, plain and bit enums are added as well. Anywhere
	 * else, structs are added too.
	 */
	private static SortedSet<String> getPossibleCustomEnumsAndStructs(Element element, DesignClass design) throws FesaException
	{
		String nodeName = element.getParentNode().getNodeName();

		SortedSet<String> values = new TreeSet<String>();
		values.addAll(design.getStateEnumNames());
		values.addAll(getAssociatedClassStateEnumNames(design));

		if (!nodeName.equals("state-field") && !nodeName.equals("state-item"))
		{

			values.addAll(design.getEnumNames());
			values.addAll(design.getBitEnumNames());
			values.addAll(getAssociatedClassEnumNames(design));

			if (!nodeName.equals("value-item") && !nodeName.equals("filter-item"))
			{
				List<String> classStructNames = design.getStructNames();
				// Inside a struct-item, the enclosing struct (the grandparent) is removed by its
				// name attribute, so a struct is not offered as a member of itself. This removes
				// from the list getStructNames returned.
				if (element.getParentNode().getNodeName().equals("struct-item"))
				{
					Element currentStructElement = (Element) element.getParentNode().getParentNode();
					classStructNames.remove(currentStructElement.getAttribute("name"));
				}
				values.addAll(classStructNames);
				values.addAll(getAssociatedClassStructNames(design));
			}
		}
		return values;
	}

	public static boolean isDeviceConfiguration(Element element)
	{
		return element.getTagName().matches(DEVICE_CONF_MATCHER);
	}

	/**
	 * Each value is filtered by the value attribute of a sibling element: timing domains by
	 * accelerator, accelerators by timing domain, zones by both. Any exception is logged and an
	 * unknown tag or failure yields an empty set.
	 */
	public static SortedSet<String> getPossibleDeviceConfigurationValues(Element element)
	{
		String elementTag = element.getTagName();

		try
		{
			DeviceConfigurationManager devConf = ServiceLocator.getService(DeviceConfigurationManager.class);

			InstantiationClass instance = new InstantiationClass(element.getOwnerDocument());

			if (elementTag.equals("timingDomain"))
			{
				Element acceleratorElement = instance.getSingleElement(element, "../accelerator");
				String accelerator = acceleratorElement.getAttribute("value");
				return devConf.getTimingDomains(accelerator);
			}
			else if (elementTag.equals("accelerator"))
			{
				Element timingDomainElement = instance.getSingleElement(element, "../timingDomain");
				String timingDomain = timingDomainElement.getAttribute("value");
				return devConf.getAccelerators(timingDomain);
			}
			else if (elementTag.equals("acceleratorZone"))
			{
				Element timingDomainElement = instance.getSingleElement(element, "../timingDomain");
				String timingDomain = timingDomainElement.getAttribute("value");

				Element acceleratorElement = instance.getSingleElement(element, "../accelerator");
				String accelerator = acceleratorElement.getAttribute("value");

				return devConf.getAcceleratorZones(accelerator, timingDomain);
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Could not provide auto-completion for {}: {}", elementTag, e.getMessage());
		}

		return new TreeSet<String>();
	}

	/**
	 * Collects element ancestors from the parent upward, excluding the node itself and stopping at
	 * the Document, nearest first.
	 */
	private static List<Element> getAncestorElements(Node node)
	{
		Node parent = node.getParentNode();
		List<Element> parentElements = new ArrayList<Element>();

		while (!(parent instanceof Document))
		{
			if (parent instanceof Element)
				parentElements.add((Element) parent);
			parent = parent.getParentNode();
		}
		return parentElements;
	}

	/**
	 * String.matches with a literal pattern here amounts to an exact tag comparison.
	 */
	public static boolean isValueItemReference(Element element)
	{
		if (element.getTagName().matches("value-item") && element.hasAttribute("value-item-name-ref"))
		{
			return true;
		}
		return false;
	}

	/**
	 * True only for the value attribute of a constant that sits directly under custom-types.
	 */
	public static boolean isConstantValueReference(Element element, String name)
	{
		String parentElementTagName = element.getParentNode().getLocalName();
		if (element.getTagName().equals("constant") && parentElementTagName.equals("custom-types") && name.equals("value"))
		{
			return true;
		}
		return false;
	}

	/**
	 * The grandparent carries property-name-ref. The value-item names of the interface property
	 * with that name are returned, sorted; other tags or failures give an empty set.
	 */
	public static SortedSet<String> getPossibleValueItemNameForSubsetProperty(Element element)
	{
		String elementTag = element.getTagName();

		try
		{

			if (elementTag.equals("value-item"))
			{
				DesignClass design = new DesignClass(element.getOwnerDocument());

				Node property = element.getParentNode().getParentNode();
				NamedNodeMap attributes = property.getAttributes();
				Node propertyNameNode = attributes.getNamedItem("property-name-ref");
				String propertyName = propertyNameNode.getNodeValue();

				List<Element> valueItems = design.getElements("/equipment-model/interface/*/*/*[@name='" + propertyName + "']/"
						+ "value-item");

				SortedSet<String> set = new TreeSet<String>();
				for (Element e : valueItems)
				{
					String name = e.getAttribute("name");
					set.add(name);
				}
				return set;
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Could not provide auto-completion for {}: {}", elementTag, e.getMessage());
		}

		return new TreeSet<String>();
	}

	/**
	 * Needs both the tag "value" and the schema type TimingFieldNameType; the tag check alone is
	 * not enough.
	 */
	public static boolean isTimingField(Element element)
	{
		String tagName = element.getTagName();

		if (null != tagName && tagName.equals("value"))
		{
			return SchemaHelper.isElementOfXSDType(element, "TimingFieldNameType");
		}

		return false;
	}

	/**
	 * The timing domain is the name attribute of the nearest enclosing timing-domain-data. When
	 * none is found or the name is empty, no service lookup is made.
	 */
	public static SortedSet<String> getPossibleTimingFieldValues(Element element)
	{
		Element timingDomainData = XmlUtils.findParentElement(element, "timing-domain-data");

		String timingDomain = null;

		if (timingDomainData != null)
		{
			timingDomain = timingDomainData.getAttribute("name");
		}

		// DOM getAttribute returns "" for a missing attribute, so the isEmpty test covers both an
		// absent and a blank name.
		if (timingDomain == null || timingDomain.isEmpty())
		{
			return new TreeSet<String>();
		}

		DeviceConfigurationManager devConf = ServiceLocator.getService(DeviceConfigurationManager.class);

		return devConf.getTimingFields(timingDomain);
	}

	/**
	 * This and the wrappers below pass the workspace root's file-system location to
	 * ClassViewsFinder, which resolves the related classes from there.
	 */
	public static SortedSet<String> getAssociatedClassProps(DesignClass equipmentModel) throws FesaException
	{
		File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
		return ClassViewsFinder.getAssociatedClassProps(equipmentModel, workspace);
	}

	public static SortedSet<String> getAssociatedClassConstantNames(DesignClass model) throws FesaException
	{
		File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
		return ClassViewsFinder.getAssociatedClassConstantNames(model, workspace);
	}

	public static SortedSet<String> getAssociatedClassStateEnumNames(DesignClass model) throws FesaException
	{
		File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
		return ClassViewsFinder.getAssociatedClassStateEnumNames(model, workspace);
	}

	public static SortedSet<String> getAssociatedClassEnumNames(DesignClass model) throws FesaException
	{
		File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
		return ClassViewsFinder.getAssociatedClassEnumNames(model, workspace);
	}

	public static SortedSet<String> getAssociatedClassStructNames(DesignClass model) throws FesaException
	{
		File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
		return ClassViewsFinder.getAssociatedClassStructNames(model, workspace);
	}

	public static SortedSet<String> getComposedClassProps(DesignClass model) throws FesaException
	{
		File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
		return ClassViewsFinder.getComposedClassProps(model, workspace);
	}
}
