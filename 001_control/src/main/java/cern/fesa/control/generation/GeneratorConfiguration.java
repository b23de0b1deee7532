package cern.fesa.control.generation;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The code generation configuration of a framework version, read from its "codeGenerationConfig.xml":
 * for each kind of document, named by its root element, the generators the synchronization runs, in
 * order.
 *
 * <pre>
 * &lt;code-generation&gt;
 *   &lt;document root="equipment-model"&gt;
 *     &lt;generator stylesheet="generation/class/Class.h.xsl" folder="generatedCode" file="${name}.h"/&gt;
 *     &lt;generator stylesheet="generation/class/ServerActions.xsl" folder="srcServer" file="ServerActions.cpp" overwrite="false"/&gt;
 * </pre>
 *
 * A generator is an XSLT stylesheet (its path taken from the configuration's folder) that makes one
 * file of the given name (parameters "${...}" of the synchronization replaced) in a folder of the
 * project, named as the folders of the synchronization's DefaultSynchronizerDataFiles (projectDir,
 * srcRT, srcServer, generatedCode, generatedXml...).
 * The file of a generator with overwrite="false" is the user's: it is made only when it does not exist.
 */
public class GeneratorConfiguration {

	/**
	 * One generator of the configuration.
	 */
	public static class Generator {

		/** The XSLT stylesheet. */
		public final File stylesheet;

		/** The project folder of the file it makes. */
		public final String folder;

		/** The name of the file it makes, with parameters. */
		public final String file;

		/** Whether an existing file is made again. */
		public final boolean overwrite;

		Generator(File stylesheet, String folder, String file, boolean overwrite) {
			this.stylesheet = stylesheet;
			this.folder = folder;
			this.file = file;
			this.overwrite = overwrite;
		}
	}

	/**
	 * Keyed by each document element's "root" attribute. A later document element with the same
	 * root replaces the earlier one's list.
	 */
	private final Map<String, List<Generator>> generators = new HashMap<>();

	/**
	 * Reads the configuration file.
	 *
	 * @throws FesaException if it cannot be read
	 */
	public GeneratorConfiguration(File configurationFile) throws FesaException {
		Element root;
		try {
			// Any failure to read or parse the file becomes a FesaException naming the file, so
			// callers handle a single exception type.
			root = XmlUtils.buildDocument(configurationFile).getDocumentElement();
		} catch (Exception e) {
			throw new FesaException("Could not read the code generation configuration " + configurationFile + ": " + e.getMessage(), e);
		}
		for (Element document : XmlUtils.getChildElements(root, "document")) {
			List<Generator> list = new ArrayList<>();
			// Generators keep the order of their elements, and the synchronization runs them in
			// that order.
			for (Element g : XmlUtils.getChildElements(document, "generator")) {
				// Stylesheet paths are relative to the configuration file's folder. A generator
				// overwrites unless its overwrite attribute is exactly "false", so an absent
				// attribute means overwrite.
				list.add(new Generator(new File(configurationFile.getParentFile(), g.getAttribute("stylesheet")), g.getAttribute("folder"),
						g.getAttribute("file"), !"false".equals(g.getAttribute("overwrite"))));
			}
			generators.put(document.getAttribute("root"), list);
		}
	}

	/**
	 * Returns the generators of the documents whose root element has the given name, in order; none
	 * if the configuration has none.
	 */
	public List<Generator> getGenerators(String rootElement) {
		// An unknown root element gives an empty, unmodifiable list, never null.
		return generators.getOrDefault(rootElement, List.of());
	}
}
