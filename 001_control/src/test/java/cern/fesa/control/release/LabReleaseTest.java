/*
 * The setup starts the release database, points the current release environment at a temporary
 * release location seeded with the global 7.4.0 configuration, and creates bare git repositories
 * for classes and deploy units. It then shares a class RelA and a deploy unit RelA_DU whose
 * Makefiles only write small placeholder build outputs. check runs the checker and also asserts
 * that its result agrees with the absence of ERROR problems and that its sorted list equals
 * sortForRelease. All fields are static, so each ordered test depends on the one before. The first
 * test's commits make the release possible, and the refusal test relies on RelA and RelA_DU being
 * released.
 */
package cern.fesa.control.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.build.MakeBuildManager;
import cern.fesa.control.configuration.InstallGroup;
import cern.fesa.control.repository.GitRepositoryManager;
import cern.fesa.control.resource.AbstractCredentialProvider;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.stubs.releasedb.ReleaseDatabase;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The release pre-check and the release of a class and its deploy unit, over a workspace of git
 * working copies, a release location and the release database stand-in of their own. The FECs'
 * versions files are in this machine's /common/export/fesa/local. The tests run in order: check, release, refusals.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LabReleaseTest {

	/**
	 * Resolved against the working directory, so the tests must run from the module folder.
	 */
	private static final Path SCHEMAS = Path.of("../stubs/framework/7.4.0/fesa-model-gsi/xml").toAbsolutePath().normalize();
	/**
	 * These FECs' versions files sit under an absolute system path, so they are deleted before and
	 * after the tests.
	 */
	private static final List<String> FECS = List.of("reltest01", "reltest02");
	private static final String CPU = "x86_64";
	/**
	 * Make arguments: the CPU variable the Makefiles use in $(CPU), and the target all.
	 */
	private static final String BUILD = "CPU=" + CPU + " all";

	@TempDir
	static Path dir;

	private static ReleaseDatabase database;
	private static LabReleaseManager manager;
	private static final LabReleaseChecker checker = new LabReleaseChecker();
	private static final GitRepositoryManager repository = new GitRepositoryManager();
	private static FesaDocument design;
	private static FesaDocument deployUnit;

	@BeforeAll
	static void workspace() throws Exception {
		InstallGroup.create();
		// The database lives in the temporary folder and is stopped in @AfterAll.
		database = ReleaseDatabase.start(dir.resolve("releasedb"));
		// The cast requires the service registered for ReleaseManager to be the lab
		// implementation.
		manager = (LabReleaseManager) ServiceLocator.getService(ReleaseManager.class);
		manager.setBuildManager(new MakeBuildManager());
		((LabReleaseEnvironment) manager.getCurrentReleaseEnvironment()).setReleaseLocation(dir.resolve("release").toString());
		Path configuration = Path.of("../stubs/framework/global/etc/fesa/7.4.0");
		// Each global configuration file of the framework is copied into the release location. The
		// try closes the directory stream.
		try (Stream<Path> files = Files.list(configuration)) {
			for (Path file : files.toList()) {
				write(dir.resolve("release/global/etc/fesa/7.4.0").resolve(file.getFileName()), Files.readString(file));
			}
		}
		checker.setReleaseManager(manager);
		checker.setRepositoryManager(repository);
		// One bare repository for each kind of project, named by the folder the URLs below point
		// to.
		for (String kind : List.of("classes", "deploy-units")) {
			Git.init().setBare(true).setDirectory(dir.resolve(kind).toFile()).call().close();
		}
		repository.setRepositoryUrlClasses(dir.resolve("classes").toString());
		repository.setRepositoryUrlDeployUnits(dir.resolve("deploy-units").toString());
		// Fixed user name, password and email, so sharing and committing need no input.
		repository.setCredentialProvider(new AbstractCredentialProvider() {
			@Override
			public String getUserName() {
				return "user";
			}

			@Override
			public String getPassword() {
				return "secret";
			}

			@Override
			public String getEmail() {
				return "user@example.org";
			}
		});
		// identity leaves information open, so state and fesa-version are appended before it
		// closes. The make command creates a library, a header and an xsd under build and
		// generated.
		design = project("RelA", ProjectType.CLASS_PROJECT, root("equipment-model", "design-gsi.xsd") + identity("information", "RelA")
				+ "<state>Development</state><fesa-version>7.4.0</fesa-version></information></equipment-model>",
				"mkdir -p build/lib/$(CPU) generated/cpp/RelA/GeneratedCode generated/xml && echo lib > build/lib/$(CPU)/libfesa-class-RelA.a"
						+ " && echo h > generated/cpp/RelA/GeneratedCode/RelA.h && echo xsd > generated/xml/RelA.xsd");
		deployUnit = deployUnit("RelA_DU", "RelA", "reltest01", "reltest02");
		// Removes versions files that an earlier run may have left on these FECs.
		cleanVersionsFiles();
	}

	@AfterAll
	static void stop() throws Exception {
		database.stop();
		cleanVersionsFiles();
	}

	private static void cleanVersionsFiles() throws Exception {
		for (String fec : FECS) {
			Files.deleteIfExists(Path.of("/common/export/fesa/local", fec, "FESA_software.versions"));
		}
	}

	private static String root(String name, String schema) {
		// The opening tag of a root element, with noNamespaceSchemaLocation set to a file path
		// into the framework schemas.
		return "<" + name + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"file:"
				+ SCHEMAS.resolve(schema) + "\">";
	}

	private static String identity(String element, String className) {
		// Opens the element and writes the class name at version 1.0.0 but never closes the
		// element; callers append the closing tag.
		return "<" + element + "><class-name>" + className + "</class-name><class-major-version>1</class-major-version>"
				+ "<class-minor-version>0</class-minor-version><class-tiny-version>0</class-tiny-version>";
	}

	private static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	/** A project shared into the repository, whose make target "all" runs the given commands. */
	private static FesaDocument project(String name, ProjectType type, String document, String make) throws Exception {
		// Projects are created under workspace/<name>, and the extension depends on the project
		// type.
		Path root = dir.resolve("workspace").resolve(name);
		Path file = root.resolve("src").resolve(name + (type == ProjectType.CLASS_PROJECT ? ".design" : ".deploy"));
		write(file, document);
		// The recipe line must start with a tab for make.
		write(root.resolve("Makefile"), "all:\n\t" + make + "\n");
		// The ignore rules are set up before sharing, so build outputs stay out of the first
		// commit.
		repository.configureIgnore(root.toFile());
		repository.shareProject(root.toFile(), type, true);
		return new FesaDocument(file.toFile());
	}

	/** A deploy unit of a class, with an instance of one device on each FEC. */
	private static FesaDocument deployUnit(String name, String className, String... fecs) throws Exception {
		// The instances are written before project shares the deploy unit, so they are committed
		// with it. Each FEC gets a device DEV_<fec> with accelerator SIS18.
		for (String fec : fecs) {
			write(dir.resolve("workspace").resolve(name).resolve("src/test/" + fec + "/DeviceData_" + name + "_M.instance"), root("instantiation-unit",
					"instantiation-gsi.xsd") + "<information><deploy-unit-name>" + name + "</deploy-unit-name><deploy-unit-version>1.0.0"
					+ "</deploy-unit-version><fec-name>" + fec + "</fec-name><server-name>" + name + "_M</server-name><timestamp>01/02/2026 10:00"
					+ "</timestamp><fesa-version>7.4.0</fesa-version></information><prio-management><classes/><deploy-unit/></prio-management>"
					+ "<classes><" + className + "><device-instance name=\"DEV_" + fec + "\"><configuration><accelerator value=\"SIS18\"/>"
					+ "</configuration></device-instance></" + className + "></classes></instantiation-unit>");
		}
		// identity opens the class element and this call closes it. The make command only writes
		// an executable named <deploy unit>_M.
		return project(name, ProjectType.DEPLOY_UNIT_PROJECT, root("deploy-unit", "deployment-gsi.xsd") + "<information><deploy-unit-name>" + name
				+ "</deploy-unit-name><deploy-unit-version>1.0.0</deploy-unit-version><state>Development</state><fesa-version>7.4.0</fesa-version>"
				+ "</information>" + identity("class", className) + "</class><executable><mixed/></executable></deploy-unit>",
				"mkdir -p build/bin/$(CPU) && echo exe > build/bin/$(CPU)/" + name + "_M");
	}

	private static List<ReleaseProblem> check(boolean ignoreFesaDocuments, FesaDocument... documents) {
		// The checker fills both lists, problems and sorted, as outputs.
		List<ReleaseProblem> problems = new ArrayList<>();
		List<FesaDocument> sorted = new ArrayList<>();
		boolean possible = checker.isReleasePossible(List.of(documents), List.of(CPU), problems, sorted, ignoreFesaDocuments);
		// A release is possible exactly when no problem is at ERROR level.
		assertEquals(possible, problems.stream().noneMatch(p -> p.getLevel() == ReleaseProblem.Level.ERROR));
		assertEquals(manager.sortForRelease(List.of(documents)), sorted);
		return problems;
	}

	private static List<String> messages(List<ReleaseProblem> problems, ReleaseProblem.Level level) {
		return problems.stream().filter(p -> p.getLevel() == level).map(ReleaseProblem::getMessage).toList();
	}

	private static UncommittedFiles uncommitted(List<ReleaseProblem> problems) {
		// get throws NoSuchElementException if no UncommittedFiles problem was reported.
		return (UncommittedFiles) problems.stream().filter(p -> p instanceof UncommittedFiles).findFirst().get();
	}

	@Test
	@Order(1)
	void checkerAsksForUnreleasedDependenciesAndUncommittedFilesAndSortsClassesFirst() throws Exception {
		// The class sorts before its deploy unit whatever the input order.
		assertEquals(List.of(design, deployUnit), manager.sortForRelease(List.of(deployUnit, design)));
		// Before any release, the deploy unit alone is refused because its class is only in the
		// workspace.
		assertEquals(List.of("The class RelA 1.0.0 is not released in Development for CPU x86_64: its project is in the workspace, release it"
				+ " first or with this document"), messages(check(false, deployUnit), ReleaseProblem.Level.ERROR));

		// One new file beside the design and one appended comment in the design leave two
		// uncommitted files in the class project.
		Path changed = design.toPath().resolveSibling("RelA/Server/ServerActions.h");
		write(changed, "// changed");
		Files.writeString(design.toPath(), Files.readString(design.toPath()) + "<!-- changed -->");
		List<ReleaseProblem> problems = check(false, deployUnit, design);
		UncommittedFiles uncommitted = uncommitted(problems);
		// The design's path is listed before the other changed file.
		assertEquals(List.of(design.getAbsolutePath(), changed.toString()), uncommitted.getAbsoluteFilePaths());
		assertEquals(design, uncommitted.getDocument());
		// A single error in all, since the class is now checked with the deploy unit. The problem
		// list is shown if this fails.
		assertEquals(1, messages(problems, ReleaseProblem.Level.ERROR).size(), problems.toString());
		// the design's validation warnings, unless a synchronization has just validated it
		assertEquals(1, messages(check(false, design), ReleaseProblem.Level.WARNING).size());
		// With ignoreFesaDocuments set, the design's validation warning is not reported.
		assertEquals(List.of(), messages(check(true, design), ReleaseProblem.Level.WARNING));

		// the page stages what is uncommitted, of both projects at once, and commits it
		Files.writeString(deployUnit.toPath(), Files.readString(deployUnit.toPath()).replace("</information>", "</information>\n"));
		// One add call, made from the class project's path, stages files of both projects. Two
		// commits follow, one for each project.
		repository.add(design.getProjectPath(), new File[] { changed.toFile(), design, deployUnit });
		repository.commit(design.getProjectPath(), design.getProjectPath(), "release", true);
		repository.commit(design.getProjectPath(), deployUnit.getProjectPath(), "release", true);
		// Once both are committed, the pair can be released together.
		assertEquals(List.of(), messages(check(false, design, deployUnit), ReleaseProblem.Level.ERROR));
	}

	@Test
	@Order(2)
	void classAndDeployUnitOnTwoFecsAreDeliveredAndRecorded() throws Exception {
		// The class is released with an empty FEC string, while the deploy unit gets the list of
		// both FECs.
		manager.release(design, CPU, BUILD, "", false);
		manager.release(deployUnit, CPU, BUILD, FECS, false);

		Path classFolder = dir.resolve("release/fesa-equipment/RelA/1.0.0");
		// The class release is expected to hold the design, the xsd, the library, and the header
		// moved from generated/cpp to include.
		for (String file : List.of("RelA.design", "generated/xml/RelA.xsd", "build/lib/x86_64/libfesa-class-RelA.a", "include/RelA/GeneratedCode/RelA.h")) {
			assertTrue(Files.isRegularFile(classFolder.resolve(file)), file);
		}
		GroupPrincipal group = Files.readAttributes(classFolder.resolve("RelA.design"), PosixFileAttributes.class).group();
		// Released files are expected to belong to the group fesa.
		assertEquals("fesa", group.getName());
		for (String fec : FECS) {
			Path fecFolder = dir.resolve("release/local").resolve(fec);
			try (Stream<Path> files = Files.list(fecFolder)) {
				// The sorted listing of each FEC folder contains the executable, the instance,
				// configuration files, a start script and DEV_FEC.
				assertEquals(List.of("DEV_FEC", "DeviceData_RelA_DU_M.instance", "RelA_DU_M", "cmw.cfg", "fesa.cfg", "log.cfg", "messages.cfg",
						"messagesLab.cfg", "startManually_RelA_DU_M.sh"), files.map(f -> f.getFileName().toString()).sorted().toList());
			}
			assertTrue(Files.readString(fecFolder.resolve("startManually_RelA_DU_M.sh")).contains("exec ./RelA_DU_M -cfg fesa.cfg"));
			// The versions file records the deploy unit, the framework, the state and the included
			// class.
			assertTrue(Files.readString(Path.of("/common/export/fesa/local", fec, "FESA_software.versions"))
					.contains("RelA_DU (1.0.0), FESA FWK: 7.4.0, Development\n\tincluded class(es): RelA (1.0.0), "));
			assertTrue(LabReleaseDBInfos.isInstanceInDB("RelA_DU", fec));
		}
		assertTrue(LabReleaseDBInfos.isClassInDB("RelA", "1.0.0"));
		assertEquals("Development", LabReleaseDBInfos.getDUData("RelA_DU", "1.0.0")[0].getState());
		assertEquals("7.4.0", LabReleaseDBInfos.getDUClassData("RelA_DU", "1.0.0")[0].getFesaVersion());
		// The device query returns an array, and its first entry is the device of reltest02.
		LabReleaseDBInfos.fesaDeviceData device = LabReleaseDBInfos.getDeviceData("DEV_reltest02")[0];
		assertEquals(List.of("RelA_DU_M", "RelA", "1.0.0", "reltest02", "SIS18"), List.of(device.getServerName(), device.getClassname(),
				device.getClassversion(), device.getFecname(), device.getAccelerator()));
		// This version was never released.
		assertFalse(LabReleaseDBInfos.isDUInDB("RelA_DU", "2.0.0"));
		// the deploy unit's class is now released
		assertEquals(List.of(), messages(check(false, deployUnit), ReleaseProblem.Level.ERROR));
	}

	@Test
	@Order(3)
	void deployUnitOfAnUnreleasedClassOrWithoutFecIsRefused() throws Exception {
		// RelB has no class project at all, so it was never released.
		FesaDocument other = deployUnit("RelB_DU", "RelB", "reltest01");
		FesaException e = assertThrows(FesaException.class, () -> manager.release(other, CPU, BUILD, "reltest01", false));
		assertTrue(e.getMessage().contains("class RelB 1.0.0 of deploy unit RelB_DU is not released"), e.getMessage());
		// Nothing is delivered and nothing is recorded when the release is refused. The null
		// version asks about any version.
		assertFalse(Files.exists(dir.resolve("release/local/reltest01/RelB_DU_M")));
		assertFalse(LabReleaseDBInfos.isDUInDB("RelB_DU", null));

		// A deploy unit released earlier on FECs is refused with an empty FEC string.
		e = assertThrows(FesaException.class, () -> manager.release(deployUnit, CPU, BUILD, "", false));
		assertEquals("The deploy unit RelA_DU is released on a FEC, and none is given", e.getMessage());
		// A class release without build arguments is refused, and the message names the CPU and
		// the class.
		e = assertThrows(FesaException.class, () -> manager.release(design, CPU, null, "", false));
		assertTrue(e.getMessage().startsWith("No build arguments for CPU x86_64 in RelA"), e.getMessage());
	}

	@Test
	@Order(4)
	void foldersAreMadeWhereTheirPathHolds664() {
		// the folders' mode 775 replaces the install command's 664 in the command, not in the path
		File folder = dir.resolve("release/fesa-equipment/RelC/664").toFile();
		// Only the folder's existence is checked, not its mode.
		LabUtils.createDirectoryRecursively2(folder.getPath());
		assertTrue(folder.isDirectory());
	}
}
