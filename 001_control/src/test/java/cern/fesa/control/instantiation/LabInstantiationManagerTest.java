/*
 * Tests how LabInstantiationManager creates FEC folders with their timing files and creates
 * instance documents. An instance is either made fresh from the class design's device fields or
 * cloned from an existing instance. Before each test, a Magnet class design is written into a
 * temporary workspace. deployUnit writes a deploy unit that names that class and a chosen
 * framework version. The second test covers each refusal: a FEC that does not exist, a server that
 * already has an instance, a missing design, a document that is not a deploy unit, and a framework
 * version with no template.
 */
package cern.fesa.control.instantiation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.configuration.InstallGroup;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.serialize.XmlSerializer;
import cern.fesa.model.xml.FecTiming;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LabInstantiationManagerTest {

	/**
	 * Resolved against the working directory, so the tests must run from the module folder. The
	 * framework version 7.4.0 in this path matches the one the deploy units name.
	 */
	private static final Path SCHEMAS = Path.of("../stubs/framework/7.4.0/fesa-model-gsi/xml").toAbsolutePath().normalize();

	private final LabInstantiationManager manager = new LabInstantiationManager();

	/**
	 * A fresh folder for each test, so FECs and instances from one test never reach the other.
	 */
	@TempDir
	Path workspace;

	/** The deploy unit's project, beside the design of its class in the workspace. */
	private Path project;

	@BeforeAll
	static void installGroup() throws Exception {
		InstallGroup.create();
	}

	@BeforeEach
	void design() throws Exception {
		// Only the path is set here. deployUnit creates its src folder.
		project = workspace.resolve("Demo_DU");
		// The class has one device configuration field, one device acquisition field and one
		// global setting field. The instance expectations below show which of them reach a new
		// device.
		Files.writeString(Files.createDirectories(workspace.resolve("Magnet/src")).resolve("Magnet.design"), """
				<equipment-model><information><class-name>Magnet</class-name><class-major-version>1</class-major-version>
				<class-minor-version>0</class-minor-version><class-tiny-version>0</class-tiny-version></information>
				<data><device-data><configuration><field name="address"/></configuration><acquisition><field name="current"/></acquisition></device-data>
				<global-data><setting><field name="mode"/></setting></global-data></data></equipment-model>""");
	}

	/**
	 * The schema location and framework version are filled in by formatted. Passing an uninstalled
	 * version such as 9.9.9 still writes the file; the failure only comes later, when the manager
	 * uses it.
	 */
	private FesaDocument deployUnit(String fesaVersion) throws Exception {
		Path file = Files.createDirectories(project.resolve("src")).resolve("Demo_DU.deploy");
		Files.writeString(file, """
				<deploy-unit xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:noNamespaceSchemaLocation="file:%s">
				<information><deploy-unit-name>Demo_DU</deploy-unit-name><deploy-unit-version>1.2.0</deploy-unit-version>
				<state>Development</state><fesa-version>%s</fesa-version></information>
				<class><class-name>Magnet</class-name><class-major-version>1</class-major-version><class-minor-version>0</class-minor-version>
				<class-tiny-version>0</class-tiny-version></class><executable><mixed/></executable></deploy-unit>"""
				.formatted(SCHEMAS.resolve("deployment-gsi.xsd"), fesaVersion));
		return new FesaDocument(file.toFile());
	}

	private static String network(File fec) throws Exception {
		// Reads the timing file, named after the FEC folder (fec01 gives fec01Timing.xml), and
		// returns the timing network it holds.
		return new FecTiming(XmlUtils.buildDocument(new File(fec, fec.getName() + "Timing.xml"))).getTimingNetwork();
	}

	@Test
	void fecsWithTheirTimingAndInstancesNewAndCloned() throws Exception {
		FesaDocument du = deployUnit("7.4.0");
		// The choices are listed in this order. fec02 below, created with an empty map, shows that
		// the first choice, SIS, is the default.
		assertArrayEquals(new String[] { "SIS", "ESR", "UNI", "FAIR", "NONE" }, manager.getFecConfigs().get("Timing network"));
		File fec1 = manager.createFec(du, "fec01", Map.of("Timing network", "NONE"));
		// FEC folders go under src/test of the deploy unit's project.
		assertEquals(project.resolve("src/test/fec01").toFile(), fec1);
		assertEquals("NONE", network(fec1));
		assertTrue(Files.readString(fec1.toPath().resolve("fec01Timing.xml")).contains("<fec-name>fec01</fec-name>"));
		// The simulation config is expected only for the NONE network, as the contrast with fec02
		// shows.
		assertTrue(new File(fec1, "TimingSimulationConfig.xml").isFile());
		File fec2 = manager.createFec(du, "fec02", Map.of());
		assertEquals("SIS", network(fec2));
		assertFalse(new File(fec2, "TimingSimulationConfig.xml").exists());

		// the instance names the schema the synchronization of its deploy unit generates
		Path schema = Files.createDirectories(project.resolve("generated/xml")).resolve("DeviceData.xsd");
		Files.writeString(schema, "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><xsd:include schemaLocation=\""
				+ SCHEMAS.resolve("instantiation-gsi.xsd").toUri() + "\"/></xsd:schema>");
		// A null source means a fresh instance rather than a clone. The file name is DeviceData_
		// followed by the server name, inside the FEC folder.
		FesaDocument instance = manager.createInstance(du, fec1, "Demo_DU_S", null);
		assertEquals(new File(fec1, "DeviceData_Demo_DU_S.instance"), instance);
		InstantiationClass unit = instance.read();
		assertEquals(schema.toFile(), unit.getSchema());
		// The deploy unit name, its version and the framework version come from the deploy unit;
		// the FEC and server come from the arguments.
		assertEquals(List.of("Demo_DU", "1.2.0", "fec01", "Demo_DU_S", "7.4.0"),
				List.of(unit.getDeployUnitName(), unit.getDeployUnitVersion().toString(), unit.getFecName(), unit.getServerName(), unit.getFesaVersion().toString()));
		assertEquals(List.of("Magnet"), unit.getClassNames());
		// Global instance names follow GD_<deploy unit>_<class>.<FEC>.
		assertEquals("GD_Demo_DU_Magnet.fec01", unit.getGlobalInstanceElements().get(0).getAttribute("name"));
		// Only ERROR-level validation messages fail the test, so warnings on a fresh instance are
		// tolerated.
		assertEquals(List.of(), new Validator().validate(instance, false).stream().filter(e -> e.level == ErrorLevel.ERROR).map(e -> e.message).toList());
		// the one device the instance editor clones: the default configuration and the class's device fields, empty
		try (InputStream in = new FileInputStream(instance)) {
			// The first device of the first class instance, read back through the serializer
			// rather than the document model.
			DeviceInstance device = new XmlSerializer().deserialize(in).getFesaClassInstances().get(0).getDeviceInstances().get(0);
			assertEquals(List.of("MagnetDevice", "", "NONE"), List.of(device.getName(), device.getDescription(), device.getTimingDomain().getValue()));
			// Configuration and acquisition fields are flattened into name and value pairs. Both
			// values are empty, and the global setting field mode yields no device setting field.
			assertEquals(List.of("address", "", "current", ""), java.util.stream.Stream.concat(device.getConfigurationFields().stream(),
					device.getAcquisitionFields().stream()).flatMap(f -> java.util.stream.Stream.of(f.getName(), f.getValueAsString())).toList());
			assertEquals(List.of(), device.getSettingFields());
		}

		// a clone keeps the devices and takes the new FEC and server
		InstantiationClass clone = manager.createInstance(du, fec2, "Demo_DU_S2", instance).read();
		assertEquals(List.of("fec02", "Demo_DU_S2"), List.of(clone.getFecName(), clone.getServerName()));
		assertEquals("MagnetDevice", clone.getDeviceInstanceElements("Magnet").get(0).getAttribute("name"));
		// The global instance name is rebuilt with the new FEC, fec02.
		assertEquals("GD_Demo_DU_Magnet.fec02", clone.getGlobalInstanceElements().get(0).getAttribute("name"));
	}

	@Test
	void unknownFecExistingInstanceAndMissingFramework() throws Exception {
		FesaDocument du = deployUnit("7.4.0");
		// The FEC folder was never created, so the instance is refused.
		assertThrows(FesaException.class, () -> manager.createInstance(du, project.resolve("src/test/nofec").toFile(), "X", null));
		File fec = manager.createFec(du, "fec01", Map.of());
		manager.createInstance(du, fec, "X", null);
		// A second instance for the same server on the same FEC is refused.
		assertThrows(FesaException.class, () -> manager.createInstance(du, fec, "X", null));
		// no design of the class to take the device fields from
		Files.delete(workspace.resolve("Magnet/src/Magnet.design"));
		// A new server name still fails once the class design is gone, because the device fields
		// can no longer be read.
		assertThrows(FesaException.class, () -> manager.createInstance(du, fec, "Z", null));
		// A document that is not a deploy unit is refused as the source of the identity.
		assertThrows(FesaException.class, () -> manager.createInstance(new FesaDocument(new File(fec, "fec01Timing.xml")), fec, "Y", null));
		// no FEC template for a framework version that is not installed
		FesaException e = assertThrows(FesaException.class, () -> manager.createFec(deployUnit("9.9.9"), "fec03", Map.of()));
		assertEquals("Could not create timing file for fec03", e.getMessage());
	}
}
