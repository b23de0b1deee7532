package cern.fesa.model.entity.header;

import cern.fesa.model.exception.FesaException;

import org.w3c.dom.Node;

/**
 * The identity of a class as written in a document: an element with the children "class-name",
 * "class-major-version", "class-minor-version" and "class-tiny-version" (a design's "information",
 * which also holds "state", or a class reference in a deploy unit or design).
 */
public class DesignClassHeader {

	private final Node node;

	/**
	 * Wraps the element holding the class identity.
	 */
	public DesignClassHeader(Node node) {
		this.node = node;
	}

	/**
	 * Returns the class name.
	 *
	 * @throws FesaException if it is missing
	 */
	public String getName() throws FesaException {
		return childText("class-name");
	}

	/**
	 * Returns the major version number.
	 *
	 * @throws FesaException if it is missing or not a number
	 */
	public int getMajorVersion() throws FesaException {
		return childNumber("class-major-version");
	}

	/**
	 * Returns the minor version number.
	 *
	 * @throws FesaException if it is missing or not a number
	 */
	public int getMinorVersion() throws FesaException {
		return childNumber("class-minor-version");
	}

	/**
	 * Returns the tiny version number.
	 *
	 * @throws FesaException if it is missing or not a number
	 */
	public int getTinyVersion() throws FesaException {
		return childNumber("class-tiny-version");
	}

	/**
	 * Returns the development state of the class (for example "Development").
	 *
	 * @throws FesaException if it is missing
	 */
	public String getState() throws FesaException {
		return childText("state");
	}

	private int childNumber(String tagName) throws FesaException {
		String text = childText(tagName);
		try {
			// Surrounding whitespace was already trimmed; "+3" and "-1" parse, while "1.0" and ""
			// fail here.
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new FesaException(tagName + " '" + text + "' is not a number", e);
		}
	}

	private String childText(String tagName) throws FesaException {
		// Only direct children are searched, text and comment nodes are skipped, and the first
		// element with the tag wins.
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tagName)) {
				return n.getTextContent().trim();
			}
		}
		// A missing tag throws, while an empty tag returns "".
		throw new FesaException(node.getNodeName() + " has no " + tagName);
	}
}
