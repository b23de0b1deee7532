/*
 * Checks the shared resource locator against the installed framework. For version 7.4.0 it must
 * find class design templates, whose first one carries that version, and a code generation XSLT
 * file. For an unknown version it must throw an error that names the version.
 */
package cern.fesa.control.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.util.List;

import org.junit.jupiter.api.Test;

class ResourceLocatorTest {

	@Test
	void installedVersionHasTemplatesAndResources() throws Exception {
		Version version = new Version("7.4.0");
		List<FesaDocument> templates = ResourceLocator.getInstance().getDesignClassTemplates(version);
		DesignClass template = templates.get(0).read();
		assertEquals(version, template.getFesaVersion());
		assertTrue(ResourceLocator.getInstance()
				.getCodegenCoreResource("lab/deployment/FESA_FecTemplate.xslt", version, ResourceLocator.ResourceType.XML).isFile());
	}

	@Test
	void unknownVersionHasNoTemplates() {
		FesaException e = assertThrows(FesaException.class, () -> ResourceLocator.getInstance().getDesignClassTemplates(new Version("9.9.9")));
		assertTrue(e.getMessage().contains("9.9.9"));
	}
}
