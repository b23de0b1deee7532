package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The timing file of a FEC ("&lt;fec&gt;Timing.xml"), read and changed in the DOM it wraps. Its
 * timing network is the text of the root's "timing-network" child, for example
 * {@code <fec-timing><timing-network>SIS</timing-network></fec-timing>}.
 */
public class FecTiming {

	private static final String TIMING_NETWORK_TAG = "timing-network";

	private final Document document;

	/**
	 * Wraps the given FEC timing document.
	 */
	public FecTiming(Document document) {
		this.document = document;
	}

	/**
	 * Returns the wrapped document itself.
	 */
	public Document getXmlDocument() {
		return document;
	}

	/**
	 * Returns the timing network of the FEC (for example "SIS" or "NONE").
	 *
	 * @throws FesaException if the file names none
	 */
	public String getTimingNetwork() throws FesaException {
		// Only a direct child of the root counts. A deeper timing-network element is not found.
		Element network = XmlUtils.getFirstChildElement(document.getDocumentElement(), TIMING_NETWORK_TAG);
		if (network == null) {
			throw new FesaException("The FEC timing file has no " + TIMING_NETWORK_TAG);
		}
		// Surrounding whitespace is dropped, so "  SIS\n" gives "SIS".
		return network.getTextContent().trim();
	}

	/**
	 * Sets the timing network of the FEC, adding the element if the file has none yet.
	 */
	public void setTimingNetwork(String timingNetwork) {
		Element root = document.getDocumentElement();
		Element network = XmlUtils.getFirstChildElement(root, TIMING_NETWORK_TAG);
		if (network == null) {
			network = document.createElement(TIMING_NETWORK_TAG);
			// A new element goes last under the root. An existing one is changed in place, so a
			// second timing-network is never added.
			root.appendChild(network);
		}
		// setTextContent replaces all of the element's former children with the one text.
		network.setTextContent(timingNetwork);
	}
}
