package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import java.util.SortedSet;

import org.w3c.dom.Document;

/**
 * Reader of the timing configuration ("TimingConfiguration.xml"; layout in
 * {@link TimingConfigurationReader}).
 */
public class TimingConfiguration extends TimingConfigurationReader {

	/**
	 * Reads the given timing configuration document.
	 */
	public TimingConfiguration(Document document) {
		super(document);
	}

	/**
	 * Returns the names of all accelerators, as a new set.
	 *
	 * @throws FesaException if an element lacks its name
	 */
	public SortedSet<String> getAccelerators() throws FesaException {
		// Each call builds a new TreeSet, so callers may change it. An accelerator in several
		// domains appears once.
		return getAcceleratorNames();
	}
}
