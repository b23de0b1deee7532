/*
 * Tests the project creator: how names are checked for each project type, what folders and
 * documents a new class project and deploy-unit project hold, and that an existing project folder
 * makes creation fail. Each test works in a fresh temporary workspace, and the second test feeds
 * the design it creates into the deploy unit it creates, so the two documents must agree.
 */
package cern.fesa.control.creation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.creation.FesaProjectCreator.ProjectNameError;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class FesaProjectCreatorTest {

	/**
	 * Used for the template, for the schema lookup and as the framework version the deploy unit
	 * must record.
	 */
	private static final Version VERSION = new Version(7, 4, 0);

	@TempDir
	Path workspace;

	/**
	 * The row order shows the check order. "" gives NAME_EMPTY. The 30-character class name passes
	 * and the 31-character one is NAME_TOO_LONG. A 33-character deploy-unit name ending in "_DU"
	 * passes. The 34-character one starts with a lowercase letter, which alone would be a format
	 * error, yet it gives NAME_TOO_LONG, so length is checked before format.
	 */
	@ParameterizedTest
	@CsvSource({ "'', CLASS_PROJECT, NAME_EMPTY", "Magnet_2, CLASS_PROJECT, NONE", "magnet, CLASS_PROJECT, NAME_FORMAT_ERROR",
			"Mag-net, DEPLOY_UNIT_PROJECT, NAME_FORMAT_ERROR", "A23456789012345678901234567890, CLASS_PROJECT, NONE",
			"A234567890123456789012345678901, CLASS_PROJECT, NAME_TOO_LONG", "A23456789012345678901234567890_DU, DEPLOY_UNIT_PROJECT, NONE",
			"a23456789012345678901234567890_DUx, DEPLOY_UNIT_PROJECT, NAME_TOO_LONG" })
	void namesAreCheckedForEmptinessLengthAndFormatInThisOrder(String name, ProjectType type, ProjectNameError error) {
		assertEquals(error, FesaProjectCreator.validateProjectName(name, type));
	}

	@Test
	void classAndDeployUnitProjectsAreValidDocumentsOfTheirFolders() throws Exception {
		FesaDocument template = ResourceLocator.getInstance().getDesignClassTemplates(VERSION).get(0);
		FesaDocument design = FesaProjectCreator.createClassProject("Magnet", VERSION, workspace.toFile(), template);
		// A FesaDocument is compared with a plain File, so the project lays out as
		// <workspace>/<name>/src/<name>.design.
		assertEquals(workspace.resolve("Magnet/src/Magnet.design").toFile(), design);
		DesignClass magnet = design.read();
		assertEquals("Magnet", magnet.getName());
		// Canonical files are compared so that ".." or links in either path do not matter; the
		// design must name this version's design-gsi.xsd.
		assertEquals(ResourceLocator.getInstance().getModelResource("design-gsi.xsd", VERSION).getCanonicalFile(), magnet.getSchema().getCanonicalFile());
		// An absolute schema path matters because the validator resolves a relative one against
		// the document's own folder.
		assertTrue(magnet.getSchema().isAbsolute());
		assertTrue(Files.readString(workspace.resolve("Magnet/changelog.txt")).contains("Magnet created from the template " + template.getName()));

		FesaDocument deploy = FesaProjectCreator.createDeployUnitProject("Magnet_DU", VERSION, workspace.toFile(), new DesignClass[] { magnet });
		assertEquals(workspace.resolve("Magnet_DU/src/Magnet_DU.deploy").toFile(), deploy);
		DeployUnit du = deploy.read();
		assertEquals("Magnet_DU", du.getName());
		assertEquals(VERSION, du.getFesaVersion());
		assertEquals("Magnet", du.getClasses().get(0).getName());
		// The deploy unit takes the class's minor version from the design it is given.
		assertEquals(magnet.getVersion().minor, du.getClasses().get(0).getMinorVersion());
		// A null class array gives a deploy unit with no classes rather than an error.
		DeployUnit empty = FesaProjectCreator.createDeployUnitProject("Empty_DU", VERSION, workspace.toFile(), null).read();
		assertTrue(empty.getClasses().isEmpty());

		// the template is the stand-in's, not checked here; the deploy unit is made here: it follows its schema
		List<String> errors = new Validator().validate(deploy, false).stream().map(error -> error.message).toList();
		// The list holds warnings as well as errors, so the deploy unit must raise no problem at
		// all.
		assertTrue(errors.isEmpty(), errors.toString());
	}

	@Test
	void anExistingProjectFolderIsLeftAlone() throws Exception {
		Files.createDirectories(workspace.resolve("Magnet_DU/src"));
		FesaException e = assertThrows(FesaException.class,
				() -> FesaProjectCreator.createDeployUnitProject("Magnet_DU", VERSION, workspace.toFile(), null));
		assertTrue(e.getMessage().contains("exists already"), e.getMessage());
		// No changelog means creation stopped before writing anything into the existing folder.
		assertFalse(Files.exists(workspace.resolve("Magnet_DU/changelog.txt")));
	}
}
