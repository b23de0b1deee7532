/*
 * Checks that the value cells of a device configuration get drop-down choices drawn from the
 * timing configuration. A class-level setup sets the framework and timing locations before any
 * test runs. The test builds an instantiation-unit document. For each tag it then makes a property
 * descriptor through the factory and reads the descriptor's choice array by reflection.
 */
package cern.fesa.plugin.editor.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import cern.fesa.model.xml.XmlUtils;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.wst.xml.ui.internal.properties.EnumeratedStringPropertyDescriptor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class FesaXMLTableTreePropertyDescriptorFactoryTest {

	@BeforeAll
	static void frameworkStandIn() {
		// read by the service context, built on first use
		Path framework = Path.of("../stubs/framework").toAbsolutePath().normalize();
		// The folder is resolved against the working directory, which puts it beside the plug-in
		// folder when the tests run from 003_plugin; normalize drops the "..", so the property
		// holds a plain absolute path.
		System.setProperty("fesa.framework.location", framework.toString());
		// The timing location is the timing subfolder of the same framework folder.
		System.setProperty("fesa.timing.location", framework.resolve("timing").toString());
	}

	@Test
	void deviceConfigurationCellsOfferTheTimingConfiguration() throws Exception {
		Document doc = XmlUtils.buildDocument("""
				<instantiation-unit><classes><device-instance name="PS1"><configuration>
				  <timingDomain value="SIS#12"/><accelerator value="SIS18"/><acceleratorZone value=""/>
				</configuration></device-instance></classes></instantiation-unit>""");
		// each list follows the sibling cells: zones of the accelerator in the domain, domains of the accelerator
		assertArrayEquals(new String[] { "ESR", "NONE", "SIS100", "SIS18", "UNILAC" }, choices(doc, "accelerator"));
		assertArrayEquals(new String[] { "SIS18_EXTRACTION", "SIS18_RING" }, choices(doc, "acceleratorZone"));
		assertArrayEquals(new String[] { "FAIR#14", "SIS#12" }, choices(doc, "timingDomain"));
		// The zone list is asked for again after the domain query and must be unchanged, so
		// fetching one cell's choices leaves the other lists as they were.
		assertArrayEquals(new String[] { "SIS18_EXTRACTION", "SIS18_RING" }, choices(doc, "acceleratorZone"));
	}

	private static String[] choices(Document doc, String tag) throws Exception {
		// Only the first element with the tag is used, so each tag must occur once for the choices
		// to belong to the intended cell.
		Element element = (Element) doc.getElementsByTagName(tag).item(0);
		IPropertyDescriptor descriptor = new FesaXMLTableTreePropertyDescriptorFactory().createPropertyDescriptorHelper("value", element, null);
		// If the factory returns a descriptor that is not an EnumeratedStringPropertyDescriptor,
		// Field.get throws IllegalArgumentException and the test fails. A renamed field gives
		// NoSuchFieldException instead.
		Field values = EnumeratedStringPropertyDescriptor.class.getDeclaredField("fValues");
		values.setAccessible(true);
		return (String[]) values.get(descriptor);
	}
}
