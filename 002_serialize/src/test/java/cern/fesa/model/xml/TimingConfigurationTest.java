/*
 * Checks the readers of timing configuration documents, each built on a parsed DOM document.
 * Timing domains hold accelerators, and accelerators hold zones. Different readers look up
 * accelerators, the domains with their codes, and zones per domain or across all domains.
 * FecTiming reads a FEC's timing network, sets it, and writes the document back to its file.
 */
package cern.fesa.model.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.exception.FesaException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimingConfigurationTest {

	/**
	 * SIS18 lies in two domains, SIS (code 12) and FAIR (code 3), with different zones in each;
	 * SIS100 lies only in FAIR and has no zones.
	 */
	private static final String CONFIGURATION = """
			<timing-configuration>
			  <timing-domain name="SIS" code="12">
			    <accelerator name="SIS18"><accelerator-zone name="RING"/><accelerator-zone name="INJ"/></accelerator>
			  </timing-domain>
			  <timing-domain name="FAIR" code="3">
			    <accelerator name="SIS18"><accelerator-zone name="EXTR"/></accelerator>
			    <accelerator name="SIS100"/>
			  </timing-domain>
			</timing-configuration>""";

	@Test
	void timingConfigurationFileIsRead(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("TimingConfigurationWR_V1.xml");
		Files.writeString(file, CONFIGURATION);
		TimingConfigurationWhiteRabbitBasedTimingV1 v1 = new TimingConfigurationWhiteRabbitBasedTimingV1(XmlUtils.buildDocument(file.toFile()));
		// SIS18 is listed in two domains but appears once in the set.
		assertEquals(Set.of("SIS18", "SIS100"), v1.getAccelerators());
		// Each domain is given as name, "#", then code.
		assertEquals(Set.of("FAIR#3", "SIS#12"), v1.getTimingDomainsInclCode("SIS18"));
		assertEquals(Set.of("FAIR#3"), v1.getTimingDomainsInclCode("SIS100"));
		// Only the zones under the SIS domain count; EXTR, under FAIR, is left out.
		assertEquals(Set.of("INJ", "RING"), v1.getZonesPerAccelerator("SIS18", "SIS"));
		// An unknown domain gives an empty set, not an exception.
		assertTrue(v1.getZonesPerAccelerator("SIS18", "LHC").isEmpty());

		AcceleratorZones zones = new AcceleratorZones(XmlUtils.buildDocument(file.toFile()));
		// Unlike the per-domain look-up, zones from every domain are merged: EXTR from FAIR with
		// INJ and RING from SIS.
		assertEquals(Set.of("EXTR", "INJ", "RING"), zones.getAcceleratorZoneNames("SIS18"));
		assertTrue(zones.getAcceleratorZoneNames("NONE").isEmpty());

		Accelerators accelerators = new Accelerators(XmlUtils.buildDocument(CONFIGURATION));
		assertEquals("FAIR", accelerators.getTimingDomain("SIS100"));
		// An unknown accelerator throws instead of returning null.
		assertThrows(FesaException.class, () -> accelerators.getTimingDomain("LHC"));

		// the returned set is a fresh one the caller may extend
		TimingConfiguration plain = new TimingConfiguration(XmlUtils.buildDocument(CONFIGURATION));
		plain.getAccelerators().add("X");
		assertEquals(2, plain.getAccelerators().size());
	}

	@Test
	void malformedEntriesAreReported() throws Exception {
		TimingConfigurationWhiteRabbitBasedTimingV1 v1 = new TimingConfigurationWhiteRabbitBasedTimingV1(XmlUtils.buildDocument(
				"<timing-configuration><timing-domain name=\"SIS\"><accelerator name=\"SIS18\"/></timing-domain></timing-configuration>"));
		// The domain has no code attribute, so its "name#code" entry cannot be formed.
		assertThrows(FesaException.class, () -> v1.getTimingDomainsInclCode("SIS18"));
		AcceleratorZones zones = new AcceleratorZones(XmlUtils.buildDocument(
				"<timing-configuration><timing-domain name=\"SIS\"><accelerator><accelerator-zone name=\"Z\"/></accelerator></timing-domain></timing-configuration>"));
		// The accelerator without a name is reported even though another name is asked for.
		assertThrows(FesaException.class, () -> zones.getAcceleratorZoneNames("SIS18"));
	}

	@Test
	void fecTimingNetworkIsSetAndRead(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("fec1Timing.xml");
		Files.writeString(file, "<fec-timing/>");
		FecTiming timing = new FecTiming(XmlUtils.buildDocument(file.toFile()));
		// An empty fec-timing element has no network to return.
		assertThrows(FesaException.class, timing::getTimingNetwork);
		timing.setTimingNetwork("FAIR");
		// Writing the document from getXmlDocument shows that the setter changed that DOM.
		XmlUtils.writeDocument(file.toFile(), timing.getXmlDocument());
		FecTiming reread = new FecTiming(XmlUtils.buildDocument(file.toFile()));
		assertEquals("FAIR", reread.getTimingNetwork());
		reread.setTimingNetwork("NONE");
		// A second set replaces the value that is read back.
		assertEquals("NONE", reread.getTimingNetwork());
	}
}
