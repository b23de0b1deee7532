/*
 * The setup builds a workspace with a Magnet class design made from the framework template, its
 * deploy unit, a FEC on the NONE network and one instance. It then points the navigator at a
 * launcher path pattern that contains a framework version token. launch sets the current release
 * environment for a single call and waits for the report written next to the zip. The tests
 * compare that report for each environment and framework version, check the copy made by the
 * release, and check the errors when nothing was prepared or the design is missing.
 */
package cern.fesa.control.navigator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.instantiation.LabInstantiationManager;
import cern.fesa.control.release.LabReleaseEnvironment;
import cern.fesa.control.release.LabReleaseManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Prepares the explorer's zip of an instance made by LabInstantiationManager in a workspace of a class and its
 * deploy unit, and launches the explorer stand-in of stubs/explorer on it, which reports what it got.
 */
class LabNavigatorManagerTest {

	/**
	 * All three paths are resolved against the working directory. LAUNCHERS lies under target, so
	 * it survives between runs.
	 */
	private static final Path FRAMEWORK = Path.of("../stubs/framework/7.4.0/fesa-model-gsi/xml").toAbsolutePath().normalize();
	private static final Path EXPLORER = Path.of("../stubs/explorer/fex").toAbsolutePath().normalize();
	private static final Path LAUNCHERS = Path.of("target/explorer").toAbsolutePath();

	private final LabNavigatorManager manager = new LabNavigatorManager();
	/**
	 * The release manager comes from ServiceLocator, so its current environment is shared state
	 * that launch must put back.
	 */
	private final ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);

	@TempDir
	Path workspace;

	private FesaDocument instance;

	@BeforeEach
	void workspaceWithAnInstance() throws Exception {
		// A static setting, so the value stays for the rest of the JVM's tests.
		LabParameters.INSTALL_COMMAND = "install -m 664";
		Path design = Files.createDirectories(workspace.resolve("Magnet/src")).resolve("Magnet.design");
		// Every occurrence of the template's class name is replaced, not only the one in the
		// information block.
		Files.writeString(design, Files.readString(FRAMEWORK.resolve("templates/GSIDeviceClass.design")).replace("GSIDeviceClass", "Magnet"));
		Path deploy = Files.createDirectories(workspace.resolve("Magnet_DU/src")).resolve("Magnet_DU.deploy");
		// The deploy unit names Magnet 0.1.0, and the expected report describes the class at that
		// version.
		Files.writeString(deploy, """
				<deploy-unit xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:noNamespaceSchemaLocation="file:%s">
				<information><deploy-unit-name>Magnet_DU</deploy-unit-name><deploy-unit-version>1.0.0</deploy-unit-version>
				<state>Development</state><fesa-version>7.4.0</fesa-version></information>
				<class><class-name>Magnet</class-name><class-major-version>0</class-major-version><class-minor-version>1</class-minor-version>
				<class-tiny-version>0</class-tiny-version></class><executable><mixed/></executable></deploy-unit>"""
				.formatted(FRAMEWORK.resolve("deployment-gsi.xsd")));
		LabInstantiationManager instantiation = new LabInstantiationManager();
		FesaDocument du = new FesaDocument(deploy.toFile());
		// The FEC created here is passed straight on as the folder of the new instance.
		instance = instantiation.createInstance(du, instantiation.createFec(du, "fec01", Map.of("Timing network", "NONE")), "Magnet_DU_S", null);
		// the launcher setting names the framework version: one launcher per version, all the stand-in
		for (String version : new String[] { "7.4.0", "4.1.0" }) {
			// Each version gets its own launcher path, and each one links to the same explorer
			// script.
			Path launcher = Files.createDirectories(LAUNCHERS.resolve(version)).resolve("fex");
			// The link may remain from an earlier run, and createSymbolicLink throws
			// FileAlreadyExistsException if it exists.
			Files.deleteIfExists(launcher);
			Files.createSymbolicLink(launcher, EXPLORER);
		}
		// The (FESA_VERSION) token is replaced with the instance's framework version, so 7.4.0 and
		// 4.1.0 reach different launchers.
		manager.setNavigatorLocation(LAUNCHERS.resolve("(FESA_VERSION)/fex").toString());
	}

	/** Launches under the given environment and returns what the explorer reports. */
	private String launch(ReleaseEnvironment environment, File zip) throws Exception {
		// The report sits at the zip's path plus .report. Deleting it first keeps a report from an
		// earlier launch from being read.
		File report = new File(zip + ".report");
		report.delete();
		ReleaseEnvironment current = releaseManager.getCurrentReleaseEnvironment();
		// The environment is swapped only around the launch and restored in finally, even if
		// launch throws.
		releaseManager.setCurrentReleaseEnvironment(environment);
		try {
			manager.launch(instance);
		} finally {
			releaseManager.setCurrentReleaseEnvironment(current);
		}
		// Polls up to 300 times every 100 ms, which is about 30 seconds, in case the report
		// appears after launch returns. If it never appears, readString throws
		// NoSuchFileException.
		for (int i = 0; i < 300 && !report.exists(); i++) {
			Thread.sleep(100);
		}
		return Files.readString(report.toPath());
	}

	private static ReleaseEnvironment environment(String name) {
		// Only the name is set, and the expected reports show the name alone selects the config
		// and directory server.
		LabReleaseEnvironment environment = new LabReleaseEnvironment();
		environment.setName(name);
		return environment;
	}

	@Test
	void preparedZipLaunchedPerEnvironmentAndVersion() throws Exception {
		// The zip is named <deploy unit>_<FEC>.zip inside the FEC folder.
		File zip = manager.prepare(instance);
		assertEquals(workspace.resolve("Magnet_DU/src/test/fec01/Magnet_DU_fec01.zip").toFile(), zip);

		String report = launch(environment("Production"), zip);
		// Production is expected to give the pro config and the production directory server. The
		// FEC's NONE timing network is expected as tgmNetworkName in server.properties.
		assertTrue(report.startsWith("explorer stand-in: " + LAUNCHERS.resolve("7.4.0/fex") + "\nconfig: pro\n"
				+ "directory servers: cmwpro00a.directory.example:5021\nzip: " + zip + "\nserver.properties: {tgmNetworkName=NONE}\n"), report);
		// Inside the zip, the class folder holds the design and the instance renamed after the
		// FEC, fec01.instance.
		assertTrue(report.endsWith("class Magnet.0.1.0\n  design: Magnet.0.1.0/Magnet.0.1.0.design (class Magnet 0.1.0, framework 7.4.0)\n"
				+ "  instance: Magnet.0.1.0/fec01.instance (deploy unit Magnet_DU 1.0.0, FEC fec01, server Magnet_DU_S, framework 7.4.0, "
				+ "devices [device-instance MagnetDevice, global-instance GD_Magnet_DU_Magnet.fec01])\n"), report);
		// Integration: the int directory with the dev explorer
		assertTrue(launch(environment("Integration"), zip).contains("config: dev\ndirectory servers: cmwint00a.directory.example:5021\n"));

		// before 4.2.0 the explorer takes the zip alone
		Files.writeString(instance.toPath(), Files.readString(instance.toPath()).replace("<fesa-version>7.4.0", "<fesa-version>4.1.0"));
		// After the instance's framework version is changed to 4.1.0, the zip is prepared again so
		// that it reflects the new version.
		manager.prepare(instance);
		// The launcher path now resolves to 4.1.0, and the report shows that no config or
		// directory servers were passed.
		assertTrue(launch(environment("Development"), zip).startsWith("explorer stand-in: " + LAUNCHERS.resolve("4.1.0/fex")
				+ "\nconfig: (none: explorer before 4.2.0)\ndirectory servers: (none: explorer before 4.2.0)\n"));

		// the release copies the zip to the release location
		LabReleaseManager release = new LabReleaseManager();
		// The release target is a folder inside the workspace.
		release.setNavigatorReleaseLocation(workspace.resolve("htdocs/fex").toString());
		release.releaseNavigator(instance);
		// A mismatch of -1 means the released copy is byte for byte the prepared zip.
		assertEquals(-1, Files.mismatch(zip.toPath(), workspace.resolve("htdocs/fex/Magnet_DU_fec01.zip")));
	}

	@Test
	void nothingPreparedOrADesignMissing() throws Exception {
		// A fresh workspace has no zip, so launching is refused.
		FesaException e = assertThrows(FesaException.class, () -> manager.launch(instance));
		assertTrue(e.getMessage().startsWith("Preparation for DeviceData_Magnet_DU_S.instance must be done before launching the FEX."), e.getMessage());
		LabReleaseManager release = new LabReleaseManager();
		release.setNavigatorReleaseLocation(workspace.resolve("htdocs/fex").toString());
		// Releasing is refused for the same reason.
		assertThrows(FesaException.class, () -> release.releaseNavigator(instance));

		Files.delete(workspace.resolve("Magnet/src/Magnet.design"));
		e = assertThrows(FesaException.class, () -> manager.prepare(instance));
		// The outer exception wraps the cause, and the cause's message names the missing design
		// file.
		assertEquals("Could not prepare zip file for FEX. File " + workspace.resolve("Magnet/src/Magnet.design") + " not found", e.getCause().getMessage());
	}
}
