/*
 * Runs the deployment system on this machine's real /common folders. It reads the FEC
 * configuration base, adjusts a FEC's boot links and reads them back, stores FEC configurations in
 * the info file, and installs deploy units from a binary repository with a backup of what they
 * replace. data() creates the install group and clears the folders of the two test FECs. It writes
 * boot images into the PXE folder and empty scripts into a temporary folder, then a configuration
 * base that points at both. Last, it builds a repository of two units with two versions each. All
 * tests share these folders, so the process needs write access to /common.
 */
package cern.fesa.control.deploymentSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.configuration.InstallGroup;
import cern.fesa.control.deploymentSystem.helpers.DSUtilities;
import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.control.deploymentSystem.helpers.Misc;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Works on this machine's /common folders, with a FEC configuration base and a binary repository of
 * its own.
 */
class DeploymentSystemTest {

	/**
	 * The test writes the configuration base here, and FECConfigurationXMLAPI's getters return
	 * what it holds.
	 */
	private static final Path BASE = Path.of("/common/usr/fesa/binary-repository/fec_configuration_base.xml");
	/**
	 * Version folders such as 1.0.0 hold the unit's files; DsTest_DU2 is a sibling folder.
	 */
	private static final Path REPOSITORY = Path.of("/common/usr/fesa/binary-repository/deploy-units/DsTest_DU");
	/**
	 * Holds the boot images named in the base and the per-FEC entries; each test FEC's entry is
	 * deleted first.
	 */
	private static final Path PXE = Path.of("/common/tftp/csco/pxe/pxelinux.cfg");
	private static final String FEC = "dstest01";

	/**
	 * Static, so one folder serves all tests: the base is written once and names scripts inside
	 * it.
	 */
	@TempDir
	static Path scripts;

	@BeforeAll
	static void data() throws Exception {
		// a failed backup copy shows a hint dialog (LabUtils.showMessage), which must not wait for a click here
		System.setProperty("java.awt.headless", "true");
		// The install command gives delivered files the group "fesa", so the group must exist
		// before any unit is installed.
		InstallGroup.create();
		// Clearing both FECs' nfsinit, local and PXE entries makes a first read give four "null"
		// values and leaves no installed units behind.
		for (String fec : List.of(FEC, "asltest01")) {
			delete(Path.of("/common/export/nfsinit", fec));
			delete(Path.of("/common/export/fesa/local", fec));
			Files.createDirectories(PXE);
			Files.deleteIfExists(PXE.resolve(fec));
		}
		for (String image : List.of("dstest-rt", "dstest-std")) {
			Files.writeString(PXE.resolve(image), "default " + image);
		}
		// Each script only needs to exist, since the base and the FEC links point at it by
		// absolute path.
		for (String script : List.of("7.4.0/pro.sh", "7.4.0/dev.sh", "7.3.0/pro.sh", "saftlib-3/timing.sh", "misc/shortcuts.sh")) {
			Files.createDirectories(scripts.resolve(script).getParent());
			Files.writeString(scripts.resolve(script), "#!/bin/sh\n");
		}
		Files.createDirectories(BASE.getParent());
		// %1$s is the PXE folder and %2$s the scripts folder. 7.4.0 is listed first, so
		// getFESAVersions().get(0) is 7.4.0 and get(1) is 7.3.0. The drivers entry sits outside
		// SAFTlib, and only SAFTlib entries become timing versions.
		Files.writeString(BASE, """
				<root>
				 <os-images>
				  <image name="dstest-rt" link_name="dstest-rt" script="%1$s/dstest-rt" description="RT"/>
				  <image name="dstest-std" link_name="dstest-std" script="%1$s/dstest-std" description="standard"/>
				 </os-images>
				 <FESAversions><version name="7.4.0" link_name="fesa" scriptPro="%2$s/7.4.0/pro.sh" scriptDev="%2$s/7.4.0/dev.sh"
				  state_pro="production" state_dev="development" description="7.4.0"/>
				  <version name="7.3.0" link_name="fesa" scriptPro="%2$s/7.3.0/pro.sh" scriptDev="%2$s/7.3.0/dev.sh"
				  state_pro="production" state_dev="development" description="7.3.0"/></FESAversions>
				 <timing-versions>
				  <SAFTlib><version name="saftlib-3" link_name="t" script="%2$s/saftlib-3/timing.sh" description="SAFTlib 3"/></SAFTlib>
				  <drivers><version name="driver-1" link_name="d" script="%2$s/d.sh" description="not read"/></drivers>
				 </timing-versions>
				 <misc><item name="niceShortcuts" link_name="sc" script="%2$s/misc/shortcuts.sh"/></misc>
				</root>""".formatted(PXE, scripts));
		// Each file holds its own relative path, so an installed file shows which version it was
		// copied from. DsTest_DU has fesa.cfg only in 2.0.0, and DsTest_DU2 has no run.sh.
		for (String file : List.of("1.0.0/DsTest_DU", "1.0.0/run.sh", "2.0.0/DsTest_DU", "2.0.0/run.sh", "2.0.0/fesa.cfg")) {
			Files.createDirectories(REPOSITORY.resolve(file).getParent());
			Files.writeString(REPOSITORY.resolve(file), file);
		}
		for (String file : List.of("1.0.0/DsTest_DU2", "2.0.0/DsTest_DU2", "2.0.0/fesa.cfg")) {
			Files.createDirectories(REPOSITORY.resolveSibling("DsTest_DU2").resolve(file).getParent());
			Files.writeString(REPOSITORY.resolveSibling("DsTest_DU2").resolve(file), file);
		}
	}

	private static void delete(Path path) throws Exception {
		if (Files.exists(path)) {
			try (Stream<Path> all = Files.walk(path)) {
				all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	/**
	 * Builds a result for FEC from the image of the given name and the first FESA, timing and misc
	 * entries. The shortcuts flag is set on the misc item, and the given state and units are
	 * added.
	 */
	private static FECconfigResult config(String image, String state, boolean shortcuts, Set<DSDeployUnit> units) {
		Misc misc = FECConfigurationXMLAPI.getMiscItems().get(0);
		misc.setValue(shortcuts);
		// get() throws if the image name is not in the base.
		return new FECconfigResult(FEC, FECConfigurationXMLAPI.getOSImages().stream().filter(o -> o.getName().equals(image)).findFirst().get(),
				FECConfigurationXMLAPI.getFESAVersions().get(0), state, FECConfigurationXMLAPI.getTimingVersions().get(0), misc, units);
	}

	private static List<String> read(String fec) {
		FEC read = DSUtilities.readFECConfiguration(fec);
		// String.valueOf turns an unset value into "null", so an unconfigured FEC reads as four
		// "null" strings.
		return Stream.of(read.getOs(), read.getFesaVersion(), read.getTiming(), read.getUserComfort()).map(String::valueOf).toList();
	}

	private static List<String> files(String fec, String du) {
		// File.list gives null for a missing folder, which becomes an empty list.
		String[] names = new File("/common/export/fesa/local/" + fec + "/" + du).list();
		return names == null ? List.of() : Stream.of(names).sorted().toList();
	}

	@Test
	void configurationBaseIsRead() {
		assertEquals(List.of("dstest-rt", "dstest-std"), FECConfigurationXMLAPI.getOSImages().stream().map(o -> o.getName()).toList());
		// the production script comes first in the file's attributes and in the constructor
		assertEquals(scripts + "/7.4.0/pro.sh", FECConfigurationXMLAPI.getFESAVersions().get(0).getScriptPro());
		assertEquals(scripts + "/7.4.0/dev.sh", FECConfigurationXMLAPI.getFESAVersions().get(0).getScriptDev());
		// only the SAFTlib timing versions
		assertEquals(List.of("saftlib-3"), FECConfigurationXMLAPI.getTimingVersions().stream().map(t -> t.getTimingVersion()).toList());
		assertFalse(FECConfigurationXMLAPI.getMiscItems().get(0).isValue());
	}

	@Test
	void fecIsAdjustedAndReadBack() {
		// What a FEC with no links reads as: OS image, FESA script, timing script and user comfort
		// all unset.
		List<String> unknown = List.of("null", "null", "null", "null");
		assertEquals(unknown, read(FEC));
		assertNull(DSUtilities.readFECConfiguration(null));
		DSUtilities.adjustFECConfiguration(FEC, null);
		// A null configuration changes nothing on the FEC.
		assertEquals(unknown, read(FEC));

		String timing = scripts + "/saftlib-3/timing.sh";
		DSUtilities.adjustFECConfiguration(FEC, config("dstest-rt", "development", true, null));
		// Development picks the version's scriptDev, and shortcuts set to true link the misc
		// script.
		assertEquals(List.of("dstest-rt", scripts + "/7.4.0/dev.sh", timing, scripts + "/misc/shortcuts.sh"), read(FEC));
		DSUtilities.adjustFECConfiguration(FEC, config("dstest-std", "production", false, null));
		// Production picks scriptPro, and shortcuts set to false remove the misc link, which then
		// reads "null".
		assertEquals(List.of("dstest-std", scripts + "/7.4.0/pro.sh", timing, "null"), read(FEC));
		assertFalse(Files.exists(Path.of("/common/export/nfsinit", FEC, "50_fesa_dev")));
		// in production too, another framework version replaces the link
		FECconfigResult older = config("dstest-std", "production", false, null);
		// get(1) is 7.3.0, so the link must change to 7.3.0's production script.
		older.setFesaVersion(FECConfigurationXMLAPI.getFESAVersions().get(1));
		DSUtilities.adjustFECConfiguration(FEC, older);
		assertEquals(scripts + "/7.3.0/pro.sh", read(FEC).get(1));

		// FECs named asl* keep their boot image
		DSUtilities.adjustFECConfiguration("asltest01", config("dstest-rt", "development", false, null));
		// The second call asks for dstest-std, but the FEC keeps dstest-rt.
		DSUtilities.adjustFECConfiguration("asltest01", config("dstest-std", "development", false, null));
		assertEquals("dstest-rt", read("asltest01").get(0));
	}

	@Test
	void configurationIsStoredOncePerFec() throws Exception {
		File info = DSConfigurationXMLAPI.getOrCreateInfoFile();
		// Deleting the info file makes the FECs below the only ones stored.
		Files.delete(info.toPath());
		DSDeployUnit du = new DSDeployUnit("DsTest_DU", "1.0.0", "7.4.0", "development", "2026-01-02 10:00");
		DSUtilities.storeFECConfiguration(FEC, config("dstest-rt", "development", true, Set.of(du)));
		DSUtilities.storeFECConfiguration("dstest02", config("dstest-rt", "production", false, Set.of()));
		// Storing FEC again replaces its entry: the result keeps a single FEC entry, placed after
		// dstest02.
		DSUtilities.storeFECConfiguration(FEC, config("dstest-std", "production", false, Set.of(du)));
		// A null configuration leaves the stored entry as the previous call wrote it.
		DSUtilities.storeFECConfiguration(FEC, null);

		List<Element> fecs = XmlUtils.getChildElements(XmlUtils.buildDocument(info).getDocumentElement(), "fec");
		assertEquals(List.of("dstest02", FEC), fecs.stream().map(f -> f.getAttribute("name")).toList());
		Element stored = fecs.get(1);
		// The values of the last non-null store: std image, 7.4.0, production, saftlib-3,
		// shortcuts off.
		assertEquals(List.of("dstest-std", "7.4.0", "production", "saftlib-3", "false"), Stream.of("os-image", "fesa-version", "state", "timing-version", "misc-value")
				.map(stored::getAttribute).toList());
		assertEquals("1.0.0", XmlUtils.getFirstChildElement(stored, "deploy-unit").getAttribute("version"));
	}

	@Test
	void deployUnitsAreEnabledWithABackup() throws Exception {
		// Without a configuration nothing is installed and not even the FEC's folder is made.
		DSUtilities.enableSelectedDeployUnintsOnFEC(FEC, null);
		assertFalse(new File("/common/export/fesa/local/" + FEC).exists());

		DSUtilities.enableSelectedDeployUnintsOnFEC(FEC, config("dstest-rt", "development", false,
				Set.of(new DSDeployUnit("DsTest_DU", "1.0.0", "7.4.0", "development", "t1"))));
		// The unit's development state puts it in "DsTest_DU-d", with version 1.0.0's two files.
		assertEquals(List.of("DsTest_DU", "run.sh"), files(FEC, "DsTest_DU-d"));

		DSUtilities.enableSelectedDeployUnintsOnFEC(FEC, config("dstest-rt", "production", false,
				Set.of(new DSDeployUnit("DsTest_DU", "2.0.0", "7.4.0", "production", "t2"))));
		// In production the folder has no "-d" suffix and gets 2.0.0's fesa.cfg. The old
		// development folder is emptied into backup/DsTest_DU-d.
		assertEquals(List.of("DsTest_DU", "fesa.cfg", "run.sh"), files(FEC, "DsTest_DU"));
		assertEquals(List.of(), files(FEC, "DsTest_DU-d"));
		assertEquals(List.of("DsTest_DU", "run.sh"), files(FEC, "backup/DsTest_DU-d"));

		// the unit's files are made executable, and writable by no one but their owner and group
		Path executable = Path.of("/common/export/fesa/local", FEC, "DsTest_DU", "DsTest_DU");
		// Permissions may be set after the call returns, so the test polls up to 50 × 100 ms = 5
		// s.
		for (int i = 0; i < 50 && !Files.getPosixFilePermissions(executable).contains(PosixFilePermission.OWNER_EXECUTE); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.getPosixFilePermissions(executable).contains(PosixFilePermission.OWNER_EXECUTE));
		assertFalse(Files.getPosixFilePermissions(executable).contains(PosixFilePermission.OTHERS_WRITE));

		// each unit gets the files of its own version, DsTest_DU2 not those of DsTest_DU
		DSUtilities.enableSelectedDeployUnintsOnFEC(FEC, config("dstest-rt", "production", false,
				Set.of(new DSDeployUnit("DsTest_DU", "1.0.0", "7.4.0", "development", "t3"), new DSDeployUnit("DsTest_DU2", "2.0.0", "7.4.0", "production", "t3"))));
		// The configuration is in production, yet this unit is in development, so it goes to "-d":
		// the folder follows the unit's own state.
		assertEquals("1.0.0/DsTest_DU", Files.readString(Path.of("/common/export/fesa/local", FEC, "DsTest_DU-d", "DsTest_DU")));
		// DsTest_DU2 gets only its own 2.0.0 files, with no run.sh from DsTest_DU.
		assertEquals(List.of("DsTest_DU2", "fesa.cfg"), files(FEC, "DsTest_DU2"));
		assertEquals("2.0.0/DsTest_DU2", Files.readString(Path.of("/common/export/fesa/local", FEC, "DsTest_DU2", "DsTest_DU2")));

		// a unit whose backup fails (a link to a file gone) stays installed, and nothing new comes
		Files.createSymbolicLink(Path.of("/common/export/fesa/local", FEC, "DsTest_DU2", "gone.sh"), scripts.resolve("gone.sh"));
		DSUtilities.enableSelectedDeployUnintsOnFEC(FEC, config("dstest-rt", "production", false,
				Set.of(new DSDeployUnit("DsTest_DU", "2.0.0", "7.4.0", "production", "t4"))));
		// The backup of DsTest_DU2 fails on the dangling link, so its folder stays as it was.
		assertEquals(List.of("DsTest_DU2", "fesa.cfg", "gone.sh"), files(FEC, "DsTest_DU2"));
		// DsTest_DU stays at its earlier install, and the requested 2.0.0 does not arrive.
		assertEquals(List.of("DsTest_DU", "run.sh"), files(FEC, "DsTest_DU-d"));
		assertEquals(List.of(), files(FEC, "DsTest_DU"));
	}

	@Test
	void failedCopiesAreThrown(@TempDir Path target) {
		File[] missing = { target.resolve("missing").toFile() };
		// A missing source makes both copy helpers throw FesaException rather than skip it.
		assertThrows(FesaException.class, () -> DSUtilities.copyFiles(missing, target.toFile(), false));
		assertThrows(FesaException.class, () -> LabUtils.copyFilesRecursively(missing, target.toFile()));
	}
}
