/*
 * Tests PluginUtils on design files written to a JUnit temporary folder. Each file is seen through
 * a proxy IFile that answers only exists, getLocationURI and getName, so any other call
 * PluginUtils makes on it fails the test with UnsupportedOperationException. One test checks that
 * a development version is found among designs and that a design whose file does not exist gives
 * no entity.
 */
package cern.fesa.plugin.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginUtilsTest {

	@TempDir
	Path dir;

	@Test
	void designsAreReadFromTheirFiles() throws Exception {
		IFile released = design("Released", "7.4.0");
		IFile development = design("Development", "7.4.0-dev");
		// a DEV version after a released one is found
		assertTrue(PluginUtils.containsDEVversion(List.of(released, development)));
		assertFalse(PluginUtils.containsDEVversion(List.of(released)));
		// a design whose file does not exist has no entity
		assertNull(PluginUtils.toFesaEntity(file(dir.resolve("Missing.design"))));
	}

	private IFile design(String name, String fesaVersion) throws Exception {
		// The smallest design written here: an information block with only a class name and a
		// framework version.
		Path path = Files.writeString(dir.resolve(name + ".design"), "<equipment-model><information><class-name>" + name
				+ "</class-name><fesa-version>" + fesaVersion + "</fesa-version></information></equipment-model>");
		return file(path);
	}

	/** The workspace file of a path: what PluginUtils asks of it. */
	private static IFile file(Path path) {
		// The JDK dynamic proxy sends every IFile method to this handler, which picks the answer
		// by method name alone.
		return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "exists":
				return Files.exists(path);
			case "getLocationURI":
				return path.toUri();
			case "getName":
				return path.getFileName().toString();
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}
}
