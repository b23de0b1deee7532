package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reader of the accelerators of a timing configuration and their timing domains (layout in
 * {@link TimingConfigurationReader}).
 */
public class Accelerators extends TimingConfigurationReader {

	/**
	 * Reads the given timing configuration document.
	 */
	public Accelerators(Document document) {
		super(document);
	}

	/**
	 * Returns the name of the (first) timing domain of the given accelerator.
	 *
	 * @throws FesaException if the accelerator is in no timing domain, or an element lacks its name
	 */
	public String getTimingDomain(String accelerator) throws FesaException {
		// Domains are tried in document order, so an accelerator in several domains gives the
		// first one. An unnamed domain throws before a later match is reached.
		for (Element domain : getDomainElements()) {
			if (!getAcceleratorElements(getName(domain), accelerator).isEmpty()) {
				return getName(domain);
			}
		}
		throw new FesaException("Accelerator " + accelerator + " is in no timing domain");
	}
}
