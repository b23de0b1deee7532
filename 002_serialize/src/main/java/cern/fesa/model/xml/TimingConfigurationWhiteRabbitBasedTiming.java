package cern.fesa.model.xml;

import org.w3c.dom.Document;

/**
 * Reader of the timing configuration of the White Rabbit based timing system
 * ("TimingConfigurationWR.xml"; layout in {@link TimingConfigurationReader}).
 */
public class TimingConfigurationWhiteRabbitBasedTiming extends TimingConfigurationReader {

	/**
	 * Reads the given timing configuration document.
	 */
	public TimingConfigurationWhiteRabbitBasedTiming(Document document) {
		// This class adds no methods; its queries are the package-level ones of the base reader.
		super(document);
	}
}
