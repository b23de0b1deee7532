package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import java.util.SortedSet;

import org.w3c.dom.Document;

/**
 * Reader of the accelerator zones of a timing configuration (layout in
 * {@link TimingConfigurationReader}).
 */
public class AcceleratorZones extends TimingConfigurationReader {

	/**
	 * Reads the given timing configuration document.
	 */
	public AcceleratorZones(Document document) {
		super(document);
	}

	/**
	 * Returns the zones of the given accelerator in all timing domains; empty for an unknown
	 * accelerator.
	 *
	 * @throws FesaException if an element lacks its name
	 */
	public SortedSet<String> getAcceleratorZoneNames(String accelerator) throws FesaException {
		// A null domain merges the accelerator's zones from every timing domain, and the sorted
		// set keeps each name once.
		return getZoneNames(null, accelerator);
	}
}
