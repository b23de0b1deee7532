package cern.fesa.model.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers to parse, query and write XML documents. Documents are parsed by Apache Xerces, so
 * their nodes are {@code org.apache.xerces.dom} nodes.
 */
public final class XmlUtils {

	private XmlUtils() {
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	/**
	 * Parses the given file; a null file throws {@link IllegalArgumentException}.
	 */
	public static Document buildDocument(File file) throws ParserConfigurationException, SAXException, IOException {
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
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tagName)) {
					return (Element) n;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first direct child element of the given name whose name attribute has the given
	 * value, or null if there is none or the parent is null.
	 */
	public static Element getFirstChildElement(Element parent, String tagName, String nameAttr) {
		for (Element e : getChildElements(parent, tagName)) {
			if (e.getAttribute("name").equals(nameAttr)) {
				return e;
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
}
