package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the readers of the timing configuration files. All of them share one layout:
 *
 * <pre>
 * &lt;timing-configuration&gt;
 *   &lt;timing-domain name="SIS" code="12"&gt;
 *     &lt;accelerator name="SIS18"&gt;
 *       &lt;accelerator-zone name="SIS18_RING"/&gt;
 *     &lt;/accelerator&gt;
 *   &lt;/timing-domain&gt;
 * &lt;/timing-configuration&gt;
 * </pre>
 *
 * An accelerator may sit in several timing domains; the code and the zones are only needed by
 * the readers that report them.
 */
abstract class TimingConfigurationReader {

	private final Document document;

	TimingConfigurationReader(Document document) {
		this.document = document;
	}

	/**
	 * Returns the timing domains, in document order.
	 */
	List<Element> getDomainElements() {
		// Only direct children of the root count. Domains nested deeper are ignored.
		return XmlUtils.getChildElements(document.getDocumentElement(), "timing-domain");
	}

	/**
	 * Returns the accelerators of the named domain (or of all domains for null) that have the
	 * given name (or all of them for null).
	 */
	List<Element> getAcceleratorElements(String domain, String accelerator) throws FesaException {
		List<Element> accelerators = new ArrayList<>();
		for (Element d : getDomainElements()) {
			// With a domain given, every domain's name is read, so any unnamed domain throws, even
			// one that is not asked for. With null, names are not read here.
			if (domain == null || getName(d).equals(domain)) {
				for (Element a : XmlUtils.getChildElements(d, "accelerator")) {
					// The same rule holds for accelerators. A null name skips the check; a given
					// name makes every accelerator in the chosen domains need one.
					if (accelerator == null || getName(a).equals(accelerator)) {
						accelerators.add(a);
					}
				}
			}
		}
		return accelerators;
	}

	/**
	 * Returns the names of all accelerators.
	 */
	SortedSet<String> getAcceleratorNames() throws FesaException {
		// The TreeSet sorts the names and drops repeats: SIS18 in two domains is listed once.
		SortedSet<String> names = new TreeSet<>();
		for (Element a : getAcceleratorElements(null, null)) {
			names.add(getName(a));
		}
		return names;
	}

	/**
	 * Returns the names of the zones of the given accelerator in the named domain (or in all
	 * domains for null).
	 */
	SortedSet<String> getZoneNames(String domain, String accelerator) throws FesaException {
		SortedSet<String> names = new TreeSet<>();
		for (Element a : getAcceleratorElements(domain, accelerator)) {
			for (Element z : XmlUtils.getChildElements(a, "accelerator-zone")) {
				names.add(getName(z));
			}
		}
		return names;
	}

	/**
	 * Returns the required attribute of the element.
	 *
	 * @throws FesaException if it is missing or empty
	 */
	static String getAttribute(Element element, String attribute) throws FesaException {
		String value = element.getAttribute(attribute);
		// DOM returns an empty string, not null, for a missing attribute, so this one check covers
		// both missing and empty.
		if (value.isEmpty()) {
			throw new FesaException("Timing configuration: " + element.getNodeName() + " without " + attribute);
		}
		return value;
	}

	/**
	 * Returns the required name of the element.
	 *
	 * @throws FesaException if it is missing or empty
	 */
	static String getName(Element element) throws FesaException {
		return getAttribute(element, "name");
	}
}
