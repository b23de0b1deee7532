/*
 * Tests the lab device-configuration lookups. A resource locator gives the framework folder, which
 * holds config/TimingConfiguration.xml, and a separate timing folder with the White Rabbit
 * configurations. The manager reads both once afterPropertiesSet has run.
 */
package cern.fesa.control.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LabDeviceConfigurationManagerTest {

	/**
	 * SIS18 sits in both timing domains with different zones. That lets the tests tell lookups by
	 * accelerator apart from lookups by accelerator and domain.
	 */
	private static final String WHITE_RABBIT = """
			<timing-configuration>
			  <timing-domain name="SIS" code="12">
			    <accelerator name="SIS18"><accelerator-zone name="RING"/><accelerator-zone name="EXTR"/></accelerator>
			    <accelerator name="UNILAC"><accelerator-zone name="ALVAREZ"/></accelerator>
			  </timing-domain>
			  <timing-domain name="FAIR" code="3">
			    <accelerator name="SIS100"><accelerator-zone name="RING100"/></accelerator>
			    <accelerator name="SIS18"><accelerator-zone name="INJ"/></accelerator>
			  </timing-domain>
			</timing-configuration>""";

	/**
	 * The locator must be set before afterPropertiesSet, which prepares the manager from the
	 * locator's locations.
	 */
	private static LabDeviceConfigurationManager manager(Path framework, Path timing) throws Exception {
		LabResourceLocator locator = new LabResourceLocator();
		locator.setFrameworkLocation(framework.toString());
		locator.setTimingConfigurationLocation(timing.toString());
		LabDeviceConfigurationManager manager = new LabDeviceConfigurationManager();
		manager.setResourceLocator(locator);
		manager.afterPropertiesSet();
		return manager;
	}

	@Test
	void lookupsReadTheTimingFiles(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/TimingConfiguration.xml"),
				"<timing-configuration><timing-domain name=\"ESR\"><accelerator name=\"ESR\"/></timing-domain></timing-configuration>");
		Files.createDirectories(dir.resolve("timing"));
		Files.writeString(dir.resolve("timing/TimingConfigurationWR.xml"), WHITE_RABBIT);
		// The V1 file has the same content as the plain one. The results are sets, so the
		// duplicate entries collapse.
		Files.writeString(dir.resolve("timing/TimingConfigurationWR_V1.xml"), WHITE_RABBIT);
		LabDeviceConfigurationManager manager = manager(dir, dir.resolve("timing"));

		// the accelerators of the plain and the V1 configuration together
		assertEquals(Set.of("ESR", "SIS18", "SIS100", "UNILAC"), manager.getAccelerators("SIS"));
		// SIS18 is in both domains, and SIS, which comes first in the file, is the one expected.
		assertEquals("SIS", manager.getTimingDomain("SIS18"));
		assertEquals("FAIR", manager.getTimingDomain("SIS100"));
		// Domains come back as name#code, for example SIS with code 12 gives SIS#12.
		assertEquals(Set.of("FAIR#3", "SIS#12"), manager.getTimingDomains("SIS18"));
		// Without a domain, the zones of SIS18 from both domains are joined.
		assertEquals(Set.of("EXTR", "INJ", "RING"), manager.getAcceleratorZones("SIS18"));
		// The domain key in name#code form limits the zones to that domain's entry for SIS18.
		assertEquals(Set.of("INJ"), manager.getAcceleratorZones("SIS18", "FAIR#3"));
		assertEquals(Set.of("ALVAREZ"), manager.getAcceleratorZones("UNILAC", "SIS#12"));
		assertTrue(manager.getAcceleratorZones("UNILAC", "FAIR#3").isEmpty());
	}

	@Test
	void lookupsWithoutTimingFilesGiveEmptySets(@TempDir Path dir) throws Exception {
		// Neither the framework's config file nor the timing folder exists. Every lookup must then
		// give an empty set, or null for the single domain, rather than throw.
		LabDeviceConfigurationManager manager = manager(dir, dir.resolve("missing"));
		assertTrue(manager.getAccelerators("SIS").isEmpty());
		assertTrue(manager.getTimingFields("SIS").isEmpty());
		assertNull(manager.getTimingDomain("SIS18"));
		assertTrue(manager.getTimingDomains("SIS18").isEmpty());
		assertTrue(manager.getAcceleratorZones("SIS18").isEmpty());
		assertTrue(manager.getAcceleratorZones("SIS18", "FAIR#3").isEmpty());
	}
}
