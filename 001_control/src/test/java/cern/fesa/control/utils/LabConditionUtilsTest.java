/*
 * Exercises LabConditionUtils end to end against a conditions store, a directory named by the
 * CONDITIONS_STORE environment variable, and a header script linked into a fixed system path. Each
 * test writes a minimal design under a temporary workspace. It then drives the generate, check,
 * insert, update, extract and header steps in the order they depend on each other, asserting each
 * boolean result. The store is emptied only once for the whole class, so the tests share it and
 * each one uses its own class name.
 */
package cern.fesa.control.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.document.FesaDocument;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the stand-ins of stubs/conditions: conditions-loader from the PATH (see the pom), the header
 * script installed where the code runs it.
 */
class LabConditionUtilsTest {

	/**
	 * Setup replaces whatever sits at this absolute path, so the tests need write access to its
	 * directory.
	 */
	private static final Path SCRIPT = Path.of("/common/usr/fesa/tools/scripts/generateConditionHeader.sh");

	@TempDir
	Path workspace;

	@BeforeAll
	static void standIns() throws Exception {
		// Creating the directory first means listFiles is called on an existing directory.
		// Emptying it stops entries from an earlier run from turning the first inserts into
		// refused duplicates.
		for (File f : Files.createDirectories(Path.of(System.getenv("CONDITIONS_STORE"))).toFile().listFiles()) {
			f.delete();
		}
		Files.createDirectories(SCRIPT.getParent());
		// createSymbolicLink throws if a file or link is already there, so any one left by a
		// previous run is removed first.
		Files.deleteIfExists(SCRIPT);
		// The link target is resolved against the working directory, so the tests must run from
		// the module directory for ../stubs to be found.
		Files.createSymbolicLink(SCRIPT, Path.of("../stubs/conditions/generateConditionHeader.sh").toAbsolutePath().normalize());
	}

	private FesaDocument design(String className) throws Exception {
		// The layout is workspace/<name>/src/<name>.design, so the project directory is
		// workspace/<name>; for "Magnet" the condition XML is expected at Magnet/src/Magnet.xml.
		Path file = Files.createDirectories(workspace.resolve(className + "/src")).resolve(className + ".design");
		// The design holds only the class name, which is all these tests rely on.
		Files.writeString(file, "<equipment-model><information><class-name>" + className + "</class-name></information></equipment-model>");
		return new FesaDocument(file.toFile());
	}

	@Test
	void conditionsGoThroughTheDatabaseIntoTheHeader() throws Exception {
		FesaDocument design = design("Magnet");
		Path xml = workspace.resolve("Magnet/src/Magnet.xml");
		assertTrue(LabConditionUtils.generateConditionXML(design));
		assertTrue(LabConditionUtils.checkConditionXML(design));
		// The facility name of the generated XML is taken from the class name.
		assertTrue(Files.readString(xml).contains("<facilityName>Magnet</facilityName>"));
		// an existing file is kept
		assertFalse(LabConditionUtils.generateConditionXML(design));

		// the template's facility id is still TODO, which the database refuses
		assertFalse(LabConditionUtils.insertConditionXMLintoDatabase(design));
		// The refused insert leaves nothing stored for the class.
		assertFalse(LabConditionUtils.checkConditionsForClassInDatabase(design));
		Files.writeString(xml, Files.readString(xml).replace("TODO", "42"));
		assertTrue(LabConditionUtils.insertConditionXMLintoDatabase(design));
		assertTrue(LabConditionUtils.checkConditionsForClassInDatabase(design));
		// a second insert is refused, an update taken
		assertFalse(LabConditionUtils.insertConditionXMLintoDatabase(design));
		// Changing a symbol here lets the later download show whether the update, not the first
		// insert, was kept.
		Files.writeString(xml, Files.readString(xml).replace("ILLEGAL_OPERATION", "BUSY"));
		assertTrue(LabConditionUtils.updateConditionXMLinDatabase(design));

		// without the file in the workspace, the stored conditions are downloaded
		Files.delete(xml);
		// Finding BUSY in the regenerated file proves it came from the store's updated entry.
		assertTrue(LabConditionUtils.generateConditionXML(design));
		assertTrue(Files.readString(xml).contains("BUSY"));

		assertFalse(LabConditionUtils.checkConditionHeader(design));
		assertTrue(LabConditionUtils.generateConditionHeader(design));
		assertTrue(LabConditionUtils.checkConditionHeader(design));
		String header = Files.readString(workspace.resolve("Magnet/src/Magnet/Common/Magnetmsg.h"));
		// The expected value 0x002A is 42 in decimal, the same number written as facility id
		// above.
		assertTrue(header.contains("#define MAGNET__BUSY 0x002A"), header);
	}

	@Test
	void conditionsOfAClassNamedWithDigitAndUnderscoreAreFound() throws Exception {
		// Checks that a class name with a digit and an underscore is found after its insert.
		FesaDocument design = design("Magnet_2");
		Path xml = workspace.resolve("Magnet_2/src/Magnet_2.xml");
		assertTrue(LabConditionUtils.generateConditionXML(design));
		Files.writeString(xml, Files.readString(xml).replace("TODO", "43"));
		assertTrue(LabConditionUtils.insertConditionXMLintoDatabase(design));
		assertTrue(LabConditionUtils.checkConditionsForClassInDatabase(design));
	}

	@Test
	void classWithoutConditionsOrUnreadable() throws Exception {
		// Kicker has a design but no XML and no stored conditions, so every step that needs either
		// returns false rather than throwing.
		FesaDocument design = design("Kicker");
		assertFalse(LabConditionUtils.checkConditionsForClassInDatabase(design));
		assertFalse(LabConditionUtils.extractConditionXMLfromDatabase(design));
		assertFalse(LabConditionUtils.updateConditionXMLinDatabase(design));
		assertFalse(LabConditionUtils.generateConditionHeader(design));
		assertFalse(LabConditionUtils.checkConditionHeader(design));

		// This design file is never written, so insert and check run on a file that does not
		// exist.
		FesaDocument missing = new FesaDocument(workspace.resolve("None/src/None.design").toFile());
		assertFalse(LabConditionUtils.insertConditionXMLintoDatabase(missing));
		assertFalse(LabConditionUtils.checkConditionXML(missing));
	}
}
