package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Document;

/**
 * Reader of the timing configuration V1 of the White Rabbit based timing system
 * ("TimingConfigurationWR_V1.xml"; layout in {@link TimingConfigurationReader}), whose timing
 * domains carry a code.
 */
public class TimingConfigurationWhiteRabbitBasedTimingV1 extends TimingConfigurationReader {

	private static final String HASH_TAG = "#";

	/**
	 * Reads the given timing configuration document.
	 */
	public TimingConfigurationWhiteRabbitBasedTimingV1(Document document) {
		super(document);
	}

	/**
	 * Returns the names of all accelerators, as a new set.
	 *
	 * @throws FesaException if an element lacks its name
	 */
	public SortedSet<String> getAccelerators() throws FesaException {
		return getAcceleratorNames();
	}

	/**
	 * Returns the timing domains of the given accelerator, each as name, "#" and code (for example
	 * "SIS#12").
	 *
	 * @throws FesaException if an element lacks its name or a domain its code
	 */
	public SortedSet<String> getTimingDomainsInclCode(String accelerator) throws FesaException {
		SortedSet<String> domains = new TreeSet<>();
		for (Element domain : getDomainElements()) {
			// A domain counts when it holds an accelerator of that name. An unknown accelerator
			// gives an empty set, not an exception.
			if (!getAcceleratorElements(getName(domain), accelerator).isEmpty()) {
				// The code is required only on matching domains: name "SIS" with code "12" gives
				// "SIS#12".
				domains.add(getName(domain) + HASH_TAG + getAttribute(domain, "code"));
			}
		}
		return domains;
	}

	/**
	 * Returns the zones of the given accelerator in the given timing domain (its name, without
	 * code).
	 *
	 * @throws FesaException if an element lacks its name
	 */
	public SortedSet<String> getZonesPerAccelerator(String accelerator, String timingDomain) throws FesaException {
		// The base takes the domain first. The domain must be the bare name, since "SIS#12"
		// matches no domain and gives an empty set.
		return getZoneNames(timingDomain, accelerator);
	}
}
