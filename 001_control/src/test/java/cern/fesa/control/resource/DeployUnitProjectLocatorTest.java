/*
 * Checks that the instance files of a deploy unit's FEC folders under src/test are listed in
 * sorted order: by FEC folder, then by file name. A project with no such folder gives an empty
 * collection.
 */
package cern.fesa.control.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeployUnitProjectLocatorTest {

	@Test
	void instancesOfTheFecsInOrder(@TempDir Path project) throws Exception {
		// The files are created out of order, and the timing XML is there to show that only
		// .instance files are picked up.
		for (String file : List.of("fecB/DeviceData_B.instance", "fecA/DeviceData_A2.instance", "fecA/DeviceData_A1.instance", "fecA/fecATiming.xml")) {
			Path path = project.resolve("src/test").resolve(file);
			Files.createDirectories(path.getParent());
			Files.writeString(path, "<instantiation-unit/>");
		}
		assertEquals(List.of(new File(project.toFile(), "src/test/fecA/DeviceData_A1.instance"), new File(project.toFile(), "src/test/fecA/DeviceData_A2.instance"),
				new File(project.toFile(), "src/test/fecB/DeviceData_B.instance")), List.copyOf(DeployUnitProjectLocator.getInstantiationClasses(project.toFile())));
		assertTrue(DeployUnitProjectLocator.getInstantiationClasses(project.resolve("none").toFile()).isEmpty());
	}
}
