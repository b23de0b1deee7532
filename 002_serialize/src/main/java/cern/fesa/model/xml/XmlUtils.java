package cern.fesa.model.xml;

import cern.fesa.model.document.FesaDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers to parse, query and write XML documents. Documents are parsed by Apache Xerces, so
 * their nodes are {@code org.apache.xerces.dom} nodes.
 */
public final class XmlUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(XmlUtils.class);

	private XmlUtils() {
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		// The Xerces factory is built directly rather than through newInstance, so nodes are
		// Xerces nodes whatever JAXP provider is on the class path. The tests check for
		// ElementImpl.
		DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	private static DocumentBuilder newXIncludeDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
		factory.setNamespaceAware(true);
		// XInclude is processed only by a namespace-aware parser, which the line above ensures.
		factory.setXIncludeAware(true);
		// Included elements keep their own attributes only, without added xml:base attributes.
		factory.setFeature("http://apache.org/xml/features/xinclude/fixup-base-uris", false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Parses the given file; a null file throws {@link IllegalArgumentException}.
	 */
	public static Document buildDocument(File file) throws ParserConfigurationException, SAXException, IOException {
		// Each call gets a new builder, because DocumentBuilder is not thread-safe and must not be
		// shared.
		return newDocumentBuilder().parse(file);
	}

	/**
	 * Parses the given XML text (not a path); an empty text throws {@link SAXException}.
	 */
	public static Document buildDocument(String xmlContent)
			throws ParserConfigurationException, SAXException, IOException {
		return newDocumentBuilder().parse(new InputSource(new StringReader(xmlContent)));
	}

	/**
	 * Returns the first direct child element of the given name, or null if there is none or the
	 * parent is null.
	 */
	public static Element getFirstChildElement(Element parent, String tagName) {
		if (parent != null) {
			// This walks direct children only, unlike the three-argument overload, which searches
			// every depth.
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				// getNodeName gives the qualified name with any prefix, so "xs:element" does not
				// match "element".
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tagName)) {
					return (Element) n;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first element of the given name under the parent, at any depth (a schema's element
	 * declarations sit inside its sequences), whose name attribute has the given value, or null if
	 * there is none or the parent is null.
	 */
	public static Element getFirstChildElement(Element parent, String tagName, String nameAttr) {
		if (parent != null) {
			// getElementsByTagName lists descendants in document order, so the first match wins
			// even if a shallower one comes later.
			NodeList nodes = parent.getElementsByTagName(tagName);
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				// A null nameAttr never matches, since equals(null) is false.
				if (e.getAttribute("name").equals(nameAttr)) {
					return e;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the direct child elements of the given name in document order; empty for a null parent.
	 */
	public static List<Element> getChildElements(Element parent, String tagName) {
		List<Element> children = new ArrayList<>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tagName)) {
					children.add((Element) n);
				}
			}
		}
		return children;
	}

	/**
	 * Parses the document's file with its XIncludes expanded; relative references resolve against
	 * the file.
	 */
	public static Document buildXIncludeDocument(FesaDocument document)
			throws ParserConfigurationException, SAXException, IOException {
		return newXIncludeDocumentBuilder().parse(document);
	}

	/**
	 * Parses the given XML text with its XIncludes expanded; relative references resolve against
	 * the working directory.
	 */
	public static Document buildXIncludeDocument(String xmlContent)
			throws ParserConfigurationException, SAXException, IOException {
		return newXIncludeDocumentBuilder().parse(new InputSource(new StringReader(xmlContent)));
	}

	/**
	 * Writes the document into the file (UTF-8), replacing its content.
	 */
	public static void writeDocument(File file, Document document) throws TransformerException, IOException {
		// The default transformer adds no indentation and keeps the XML declaration.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// Opening the stream truncates the file. The stream is closed even when transform throws.
		try (OutputStream out = new FileOutputStream(file)) {
			transformer.transform(new DOMSource(document), new StreamResult(out));
		}
	}

	/**
	 * Returns the node as XML text, or null if it cannot be serialised.
	 */
	public static String nodeToString(Node node) {
		try {
			StringWriter writer = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Without a declaration, an element's text can be placed inside another document, and
			// a whole document still reparses, as the test shows.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			LOGGER.error("Could not serialise node {}: {}", node.getNodeName(), e.getMessage());
			// Callers get null rather than an exception; the cause is only logged.
			return null;
		}
	}

	/**
	 * Returns the absolute XPath of the node, every element step with its position among the
	 * siblings of the same name (for example "/instantiation-unit[1]/classes[1]/A[1]/device-instance[2]"),
	 * so that it selects the same node in any document parsed from the same text. Attributes end
	 * in "/@name"; other nodes give the path of their parent. A null node gives null.
	 */
	public static String xPathFromNode(Node node) {
		if (node == null) {
			return null;
		}
		if (node instanceof Attr) {
			// In DOM an attribute has no parent node, so its path is built from the owner element.
			return xPathFromNode(((Attr) node).getOwnerElement()) + "/@" + node.getNodeName();
		}
		StringBuilder path = new StringBuilder();
		// The walk goes up to the document node. Only element steps are written, so the document
		// adds nothing.
		for (Node n = node; n != null; n = n.getParentNode()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				int position = 1;
				// Positions are 1-based, as in XPath, and count only earlier siblings of the same
				// name: the second device-instance gets [2].
				for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
					// Names are compared with their prefixes, so a path of prefixed elements needs
					// a namespace context to evaluate.
					if (s.getNodeType() == Node.ELEMENT_NODE && s.getNodeName().equals(n.getNodeName())) {
						position++;
					}
				}
				// Steps are inserted at the front because the walk runs from the node upward.
				path.insert(0, "/" + n.getNodeName() + "[" + position + "]");
			}
		}
		// The document node, or a non-element with no element ancestor, gives "/".
		return path.length() > 0 ? path.toString() : "/";
	}

	/**
	 * Tells whether the candidate is among the nodes the XPath selects from the context element
	 * (as an XML schema selector does). The namespace context may be null when the XPath uses no
	 * prefixes.
	 */
	public static boolean elementMatchXPath(NamespaceContext namespaceContext, Element context, String xpath, Element candidate)
			throws XPathExpressionException {
		// Each call gets a new XPath, because XPath objects are not thread-safe.
		XPath xp = XPathFactory.newInstance().newXPath();
		if (namespaceContext != null) {
			xp.setNamespaceContext(namespaceContext);
		}
		NodeList nodes = (NodeList) xp.evaluate(xpath, context, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			// This is identity, not equality: the candidate must be the same node object from the
			// same parse.
			if (nodes.item(i) == candidate) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the nearest ancestor element of the given name, or null if there is none.
	 */
	public static Element findParentElement(Element element, String tagName) {
		// The search starts at the parent, so the element never matches itself. A null element
		// throws NullPointerException.
		for (Node n = element.getParentNode(); n != null; n = n.getParentNode()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tagName)) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Detaches the node from its parent; a null or detached node is left as it is.
	 */
	public static void removeNode(Node node) {
		if (node != null && node.getParentNode() != null) {
			node.getParentNode().removeChild(node);
		}
	}
}
