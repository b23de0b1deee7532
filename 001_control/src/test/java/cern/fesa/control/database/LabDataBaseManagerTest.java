/*
 * Drives the database manager against a configuration database kept under target/configdb, in its
 * integration and production environments. It covers exporting designs, deploy units and
 * instances, the device IDs the database assigns, exports the database refuses, and promotion of
 * an instance to a newer deploy-unit version. The store is cleared and the database started once
 * for all tests, so they share it. Each test therefore uses its own class letter (A, B, C), which
 * keeps their servers and deploy units apart.
 */
package cern.fesa.control.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.stubs.configdb.ConfigurationDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Drives the database manager against the configuration database stand-in (both environments).
 */
class LabDataBaseManagerTest {

	/**
	 * A relative path, so it resolves against the working directory. Each environment has its own
	 * folder, and stored instances lie at <env>/instantiation-unit/<server>.instance.
	 */
	private static final Path STORE = Path.of("target/configdb");

	/**
	 * Static because it is started once in start() and stopped once in stop().
	 */
	private static ConfigurationDatabase database;

	/**
	 * JUnit makes a new test instance per method, so each test sets the release database before
	 * its first call.
	 */
	private final LabDataBaseManager manager = new LabDataBaseManager();

	@TempDir
	Path project;

	@BeforeAll
	static void start() throws Exception {
		for (String environment : List.of("INT", "PRO")) {
			if (Files.exists(STORE.resolve(environment))) {
				try (Stream<Path> files = Files.walk(STORE.resolve(environment))) {
					// Reverse order deletes children before their folders, so each folder is empty
					// when its turn comes.
					files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				}
			}
		}
		database = ConfigurationDatabase.start(STORE);
	}

	@AfterAll
	static void stop() {
		database.stop();
	}

	private FesaDocument write(String name, String xml) throws Exception {
		return new FesaDocument(Files.writeString(project.resolve(name), xml).toFile());
	}

	private FesaDocument design(String name) throws Exception {
		return write(name + ".design", """
				<equipment-model><information><class-name>%s</class-name><class-major-version>1</class-major-version>
				<class-minor-version>0</class-minor-version><class-tiny-version>0</class-tiny-version>
				<fesa-version>7.4.0</fesa-version></information></equipment-model>""".formatted(name));
	}

	/**
	 * %1$s is the class name, reused for "<class>_DU", and %2$s is the deploy-unit version. The
	 * class entry is always 1.0.0, matching design().
	 */
	private FesaDocument deployUnit(String className, String version) throws Exception {
		return write(className + "_DU.deploy", """
				<deploy-unit><information><deploy-unit-name>%1$s_DU</deploy-unit-name><deploy-unit-version>%2$s</deploy-unit-version>
				<fesa-version>7.4.0</fesa-version></information><class><class-name>%1$s</class-name><class-major-version>1</class-major-version>
				<class-minor-version>0</class-minor-version><class-tiny-version>0</class-tiny-version></class></deploy-unit>"""
				.formatted(className, version));
	}

	/**
	 * Two device instances and one global instance, none with an ID, so a first export must get
	 * three IDs from the database. The server is named "<class>_S".
	 */
	private FesaDocument instance(String className, String version) throws Exception {
		return write("DeviceData_" + className + ".instance", """
				<instantiation-unit><information><deploy-unit-name>%1$s_DU</deploy-unit-name><deploy-unit-version>%2$s</deploy-unit-version>
				<server-name>%1$s_S</server-name><fesa-version>7.4.0</fesa-version></information><classes><%1$s>
				<device-instance name="%1$s1"><configuration/></device-instance><device-instance name="%1$s2"><configuration/></device-instance>
				<global-instance name="%1$sG"><configuration/></global-instance></%1$s></classes></instantiation-unit>"""
				.formatted(className, version));
	}

	private static List<String> ids(FesaDocument instance) throws Exception {
		List<String> ids = new ArrayList<>();
		for (Element device : ((InstantiationClass) instance.read()).getAllDeviceElements()) {
			// An element without the attribute gives "" from getAttribute, which is how removed
			// IDs show up.
			ids.add(device.getAttribute("ID"));
		}
		return ids;
	}

	private static Path stored(String environment, String server) {
		return STORE.resolve(environment).resolve("instantiation-unit").resolve(server + ".instance");
	}

	private List<String> definitions(String deployUnit) throws Exception {
		List<String> definitions = new ArrayList<>();
		for (InstantiationDefinition d : manager.getInstantiationDefinitions(deployUnit)) {
			definitions.add(d.getServerName() + " " + d.getVersion());
		}
		return definitions;
	}

	@Test
	void exportedInstanceHoldsTheIdsTheDatabaseAssignsAndIsListed() throws Exception {
		manager.setReleaseDatabase(DatabaseEnvironment.INT);
		assertTrue(manager.export(design("A")));
		assertTrue(manager.export(deployUnit("A", "1.0.0")));
		FesaDocument instance = instance("A", "1.0.0");
		assertTrue(manager.export(instance));

		List<String> ids = ids(instance);
		// All three IDs must be numeric and different from each other.
		assertEquals(3, ids.stream().filter(id -> id.matches("[0-9]+")).distinct().count(), ids.toString());
		InstantiationClass held = new FesaDocument(stored("INT", "A_S").toFile()).read();
		// The database's copy holds the same IDs in the same device order as the exported file.
		assertEquals(ids, held.getAllDeviceElements().stream().map(e -> e.getAttribute("ID")).toList());
		// a new export keeps the devices the file names by their IDs
		assertTrue(manager.export(instance));
		// The file already carries its IDs, so a second export keeps them instead of assigning new
		// ones.
		assertEquals(ids, ids(instance));
		assertEquals(List.of("A_S 1.0.0"), definitions("A_DU"));

		manager.setReleaseDatabase(DatabaseEnvironment.PRO);
		// Environments are separate: production lists nothing exported to integration.
		assertEquals(List.of(), definitions("A_DU"));
	}

	@Test
	void refusedExportChangesNeitherFileNorDatabaseUntilTheIdsAreRemoved() throws Exception {
		manager.setReleaseDatabase(DatabaseEnvironment.INT);
		FesaDocument instance = instance("B", "1.0.0");
		String before = Files.readString(instance.toPath());
		// neither the class of the deploy unit nor the deploy unit of the instance is stored yet
		assertFalse(manager.export(deployUnit("B", "1.0.0")));
		// Refused because B_DU 1.0.0 was itself refused above.
		assertFalse(manager.export(instance));
		// A refused export must leave the local file byte for byte as it was.
		assertEquals(before, Files.readString(instance.toPath()));
		assertFalse(Files.exists(stored("INT", "B_S")));

		assertTrue(manager.export(design("B")));
		assertTrue(manager.export(deployUnit("B", "1.0.0")));
		assertTrue(manager.export(instance));
		List<String> intIds = ids(instance);

		// the production database holds none of the integration IDs
		manager.setReleaseDatabase(DatabaseEnvironment.PRO);
		assertTrue(manager.export(design("B")));
		assertTrue(manager.export(deployUnit("B", "1.0.0")));
		// The design and deploy unit are now in production, but the instance still carries
		// integration IDs, so the export is refused.
		assertFalse(manager.export(instance));
		assertFalse(Files.exists(stored("PRO", "B_S")));

		LabDataBaseManager.removeDeviceInstanceIDs(instance);
		assertEquals(List.of("", "", ""), ids(instance));
		assertTrue(manager.export(instance));
		assertEquals(3, ids(instance).stream().filter(id -> !id.isEmpty()).count());
		// Production stores as many devices as integration did.
		assertEquals(intIds.size(), ids(new FesaDocument(stored("PRO", "B_S").toFile())).size());
	}

	@Test
	void instanceOfANewDeployUnitVersionIsExportedOncePromoted() throws Exception {
		manager.setReleaseDatabase(DatabaseEnvironment.INT);
		assertTrue(manager.export(design("C")));
		assertTrue(manager.export(deployUnit("C", "1.0.0")));
		assertTrue(manager.export(instance("C", "1.0.0")));

		assertTrue(manager.export(deployUnit("C", "1.1.0")));
		FesaDocument newer = instance("C", "1.1.0");
		// The instance names deploy unit 1.1.0, but C_S is still defined at 1.0.0, so the export
		// is refused until promotion.
		assertFalse(manager.export(newer));
		// Promotion fails for a deploy-unit version never exported (2.0.0) and for an unknown
		// server. Neither failure moves C_S off 1.0.0.
		assertThrows(FesaException.class, () -> manager.promoteInstance("C_S", "2.0.0", false, false, false));
		assertThrows(FesaException.class, () -> manager.promoteInstance("NO_S", "1.1.0", false, false, false));
		assertEquals(List.of("C_S 1.0.0"), definitions("C_DU"));

		manager.promoteInstance("C_S", "1.1.0", true, false, true);
		assertEquals(List.of("C_S 1.1.0"), definitions("C_DU"));
		// With the first and third flags set, the promotion file next to the stored instance
		// records allowChangeCustomTypes=true.
		assertTrue(Files.readString(stored("INT", "C_S").resolveSibling("C_S.promotion")).contains("allowChangeCustomTypes=true"));
		assertTrue(manager.export(newer));
	}
}
