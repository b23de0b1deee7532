/*
 * Checks that ClassViewsFinder collects the properties and custom type names of the classes a
 * design refers to, and that ClassProjectLocator lists the class names and versions in the
 * workspace and in the release folder. The helpers write small design documents into two temporary
 * folders. One folder is the workspace and the other is set as the class delivery path. Design A
 * is read and each finder query is asked with the workspace as root. The expected sets show which
 * referenced class version is taken from which folder.
 */
package cern.fesa.control.finder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.version.Version;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassViewsFinderTest {

	/**
	 * Builds a class reference element by splitting the version on dots into major, minor and
	 * tiny. For example, reference("association", "B", "1.0.0") gives class-name B with versions
	 * 1, 0 and 0. A version with fewer than three parts throws ArrayIndexOutOfBoundsException.
	 */
	private static String reference(String tag, String name, String version) {
		String[] v = version.split("\\.");
		return "<" + tag + "><class-name>" + name + "</class-name><class-major-version>" + v[0] + "</class-major-version><class-minor-version>"
				+ v[1] + "</class-minor-version><class-tiny-version>" + v[2] + "</class-tiny-version></" + tag + ">";
	}

	/**
	 * Reuses reference for the information block and inserts state and fesa-version before its
	 * closing tag. It then appends the body and writes folder/name.design, creating the folder
	 * first.
	 */
	private static Path design(Path folder, String name, String version, String body) throws Exception {
		Files.createDirectories(folder);
		String information = reference("information", name, version).replace("</information>",
				"<state>Development</state><fesa-version>7.4.0</fesa-version></information>");
		return Files.writeString(folder.resolve(name + ".design"), "<equipment-model>" + information + body + "</equipment-model>");
	}

	/**
	 * A single setting property, so each class can be recognised in the results by its own
	 * property name.
	 */
	private static String property(String name) {
		return "<interface><device-interface><setting><setting-property name=\"" + name + "\"/></setting></device-interface></interface>";
	}

	@Test
	void designsOfTheNamedClassesAreFoundInTheWorkspaceOrTheRelease(@TempDir Path workspace, @TempDir Path released) throws Exception {
		// This sets the release root on the locator singleton, so the setting outlives this test.
		ResourceLocator.getInstance().setClassDeliveryPath(released.toString());
		// A refers to B 1.0.0, D 3.0.0 and a class Unknown that exists nowhere, all by
		// association, and to C 2.0.0 by composition.
		Path a = design(workspace.resolve("A/src"), "A", "1.0.0", "<relationships>" + reference("association", "B", "1.0.0")
				+ reference("association", "Unknown", "1.0.0") + reference("association", "D", "3.0.0")
				+ reference("composition", "C", "2.0.0") + "</relationships>" + property("AProp"));
		// the workspace project of B is at another version than the one A names
		design(workspace.resolve("B/src"), "B", "1.1.0", property("LocalProp"));
		// Only the released B 1.0.0 carries custom types, one of each kind.
		design(released.resolve("B/1.0.0"), "B", "1.0.0", property("BProp") + "<custom-types><constant name=\"B_MAX\" type=\"int32_t\" value=\"3\"/>"
				+ "<enum name=\"BMode\"/><bit-enum name=\"BBits\"/><state-enum name=\"BState\"/><struct name=\"BStruct\"/></custom-types>");
		// An empty release folder for B 1.1.0, with no design in it.
		Files.createDirectories(released.resolve("B/1.1.0"));
		design(released.resolve("C/2.0.0"), "C", "2.0.0", property("CProp"));
		design(workspace.resolve("D/src"), "D", "3.0.0", property("DProp"));

		DesignClass model = new FesaDocument(a.toFile()).read();
		File root = workspace.toFile();
		// BProp comes from the release because the workspace B is at 1.1.0, not 1.0.0. DProp comes
		// from the workspace because D's version matches. Unknown adds nothing and causes no
		// exception. CProp is absent because C is composed, not associated.
		assertEquals(Set.of("BProp", "DProp"), ClassViewsFinder.getAssociatedClassProps(model, root));
		assertEquals(Set.of("B_MAX"), ClassViewsFinder.getAssociatedClassConstantNames(model, root));
		// Plain enums and bit enums are reported together, while state enums have their own query.
		assertEquals(Set.of("BMode", "BBits"), ClassViewsFinder.getAssociatedClassEnumNames(model, root));
		assertEquals(Set.of("BState"), ClassViewsFinder.getAssociatedClassStateEnumNames(model, root));
		assertEquals(Set.of("BStruct"), ClassViewsFinder.getAssociatedClassStructNames(model, root));
		assertEquals(Set.of("CProp"), ClassViewsFinder.getComposedClassProps(model, root));

		// The returned list must be mutable for addAll. The expected list keeps B twice, once from
		// the workspace and once from the release.
		List<String> names = ClassProjectLocator.getLocalClassNames(root);
		names.addAll(ClassProjectLocator.getReleasedClassNames());
		assertEquals(List.of("A", "B", "D", "B", "C"), names);
		// Version 1.1.0 exists both in the workspace and as the empty release folder, yet it is
		// expected only once, before 1.0.0.
		assertEquals(List.of(new Version("1.1.0"), new Version("1.0.0")), ClassProjectLocator.getClassVersions(root, "B"));
	}
}
