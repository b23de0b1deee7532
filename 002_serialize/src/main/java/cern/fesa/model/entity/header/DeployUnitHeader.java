package cern.fesa.model.entity.header;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import org.w3c.dom.Element;

/**
 * The header ("information") of a deploy unit.
 */
public class DeployUnitHeader {

	/**
	 * Not copied: reads see later changes to the document.
	 */
	private final Element information;

	/**
	 * Wraps the deploy unit's "information" element.
	 */
	public DeployUnitHeader(Element information) {
		this.information = information;
	}

	/**
	 * Returns the development state of the deploy unit (for example "Development").
	 *
	 * @throws FesaException if it is missing
	 */
	public String getState() throws FesaException {
		Element state = XmlUtils.getFirstChildElement(information, "state");
		if (state == null) {
			throw new FesaException("The deploy unit has no information/state");
		}
		// Surrounding whitespace is trimmed, so indented text such as "  Development " yields
		// "Development".
		return state.getTextContent().trim();
	}
}
