package cern.fesa.model.entity;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A framework document (class design, deploy unit or instantiation unit) seen through the DOM it
 * wraps. The DOM is not copied: every query reads it and every setter changes it. All three kinds
 * keep their framework version in "information/fesa-version" below the root element, and their
 * schema in the root's "xsi:noNamespaceSchemaLocation" attribute.
 */
public abstract class FesaEntity {

	private static final String INFORMATION_TAG = "information";

	private static final String FESA_VERSION_TAG = "fesa-version";

	/**
	 * setSchema needs the namespace URI to create the prefixed attribute; getSchema reads it by
	 * the qualified name alone.
	 */
	private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

	private static final String SCHEMA_LOCATION_ATTR = "xsi:noNamespaceSchemaLocation";

	private static final String FILE_PREFIX = "file:";

	private final Document document;

	/**
	 * Wraps the given document.
	 */
	protected FesaEntity(Document document) {
		this.document = document;
	}

	/**
	 * Returns the wrapped document itself.
	 */
	public Document getXmlDocument() {
		return document;
	}

	/**
	 * Returns the entity's name (class name, deploy-unit name).
	 *
	 * @throws FesaException if the document does not hold it
	 */
	public abstract String getName() throws FesaException;

	/**
	 * Changes the entity's name in the document.
	 *
	 * @throws FesaException if the document has no place for it
	 */
	public abstract void setName(String name) throws FesaException;

	/**
	 * Returns the entity's own version (class or deploy-unit version).
	 *
	 * @throws FesaException if the document does not hold a valid version
	 */
	public abstract Version getVersion() throws FesaException;

	/**
	 * Returns the framework version the document is written for.
	 *
	 * @throws FesaException if the document does not hold a valid framework version
	 */
	public Version getFesaVersion() throws FesaException {
		return new Version(getInformationText(FESA_VERSION_TAG));
	}

	/**
	 * Changes the framework version in the document.
	 *
	 * @throws FesaException if the document has no framework version element
	 */
	public void setFesaVersion(Version fesaVersion) throws FesaException {
		setInformationText(FESA_VERSION_TAG, fesaVersion.toString());
	}

	/**
	 * Returns the schema file named by the root element (a "file:" prefix is dropped).
	 *
	 * @throws FesaException if the root names no schema
	 */
	public File getSchema() throws FesaException {
		// Read by qualified name, so a document binding the schema-instance namespace to a prefix
		// other than "xsi" gives an empty value and the exception.
		String location = document.getDocumentElement().getAttribute(SCHEMA_LOCATION_ATTR);
		if (location.isEmpty()) {
			throw new FesaException("The document names no schema");
		}
		// "file:/a/b.xsd" gives "/a/b.xsd"; a location without the prefix is used as a path
		// unchanged.
		return new File(location.startsWith(FILE_PREFIX) ? location.substring(FILE_PREFIX.length()) : location);
	}

	/**
	 * Makes the root element name the given schema file, as "file:" and its path.
	 */
	public void setSchema(File schema) {
		// Overwrites any earlier location; the path is written as given, so a relative schema path
		// stays relative.
		document.getDocumentElement().setAttributeNS(XSI_NAMESPACE, SCHEMA_LOCATION_ATTR, FILE_PREFIX + schema.getPath());
	}

	/**
	 * Returns the first element the XPath selects from the document, or null if there is none.
	 *
	 * @throws FesaException if the XPath is invalid
	 */
	public Element getSingleElement(String xpath) throws FesaException {
		return first(evaluate(document, xpath));
	}

	/**
	 * Returns the first element the XPath selects from the context element, or null if there is
	 * none or the context is null.
	 *
	 * @throws FesaException if the XPath is invalid
	 */
	public Element getSingleElement(Element context, String xpath) throws FesaException {
		return context == null ? null : first(evaluate(context, xpath));
	}

	/**
	 * Returns the elements the XPath selects from the document, in document order, as a new list.
	 *
	 * @throws FesaException if the XPath is invalid
	 */
	public List<Element> getElements(String xpath) throws FesaException {
		return evaluate(document, xpath);
	}

	/**
	 * Returns the elements the XPath selects from the context element, in document order, as a new
	 * list.
	 *
	 * @throws FesaException if the XPath is invalid
	 */
	public List<Element> getElements(Element context, String xpath) throws FesaException {
		return evaluate(context, xpath);
	}

	/**
	 * Returns the root's "information" element (the document's header).
	 *
	 * @throws FesaException if there is none
	 */
	protected Element getInformation() throws FesaException {
		Element information = XmlUtils.getFirstChildElement(document.getDocumentElement(), INFORMATION_TAG);
		if (information == null) {
			throw new FesaException("The document has no " + INFORMATION_TAG);
		}
		return information;
	}

	/**
	 * Returns the child of the root's "information" element with the given name.
	 *
	 * @throws FesaException if there is no such element
	 */
	protected Element getInformationElement(String tagName) throws FesaException {
		Element element = XmlUtils.getFirstChildElement(getInformation(), tagName);
		if (element == null) {
			throw new FesaException("The document has no " + INFORMATION_TAG + "/" + tagName);
		}
		return element;
	}

	/**
	 * Returns the trimmed text of the root's "information" child with the given name.
	 *
	 * @throws FesaException if there is no such element
	 */
	protected String getInformationText(String tagName) throws FesaException {
		// Trimmed, so line breaks and indentation around the value in the file are dropped; an
		// empty element gives "".
		return getInformationElement(tagName).getTextContent().trim();
	}

	/**
	 * Replaces the text of the root's "information" child with the given name. The children are
	 * replaced one by one, as the editor's DOM does not implement setTextContent.
	 *
	 * @throws FesaException if there is no such element
	 */
	protected void setInformationText(String tagName, String text) throws FesaException {
		Element element = getInformationElement(tagName);
		// Every child goes, elements and comments included, so the element ends up holding only
		// the new text.
		while (element.getFirstChild() != null) {
			element.removeChild(element.getFirstChild());
		}
		// The text node is made by the wrapped document, as a node of another document cannot be
		// appended.
		element.appendChild(document.createTextNode(text));
	}

	private static List<Element> evaluate(Node context, String xpath) throws FesaException {
		List<Element> elements = new ArrayList<>();
		try {
			// A fresh XPath per call, so no XPath object is shared between calls or threads; the
			// expression is compiled anew each time.
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				// Selected text and attribute nodes are dropped, so an XPath ending in "text()" or
				// "@name" yields an empty list, not an error.
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					elements.add((Element) nodes.item(i));
				}
			}
		} catch (XPathExpressionException e) {
			// Raised for a syntax error and also for an expression whose result is not a node set,
			// such as "count(...)".
			throw new FesaException("Invalid XPath '" + xpath + "': " + e.getMessage(), e);
		}
		return elements;
	}

	private static Element first(List<Element> elements) {
		return elements.isEmpty() ? null : elements.get(0);
	}
}
