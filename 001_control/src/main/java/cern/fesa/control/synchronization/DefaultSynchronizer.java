package cern.fesa.control.synchronization;

import cern.fesa.control.generation.GeneratorConfiguration;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Synchronizes a document by running the generators the code generation configuration of its
 * framework version gives for its kind, as {@link DefaultSynchronizerData} prepares them: each XSLT
 * stylesheet transforms the document, with the synchronization's parameters, into one file of the
 * project. The generated C++ and XML folders are made anew; the user's files are made only once.
 * A deploy unit's generators find each of its classes in the attribute "location" of its class
 * element: the folder of the class, its project in the workspace or its release.
 */
public class DefaultSynchronizer implements Synchronizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSynchronizer.class);

	private static final String CLASS_TAG = "class";

	private static final String LOCATION_ATTR = "location";

	/** The code generation configurations read so far, by framework version. */
	Map<Version, GeneratorConfiguration> codegenConfigs = new HashMap<>();

	/**
	 * One factory per synchronizer; each generator compiles its stylesheet anew.
	 */
	private final TransformerFactory transformerFactory = TransformerFactory.newInstance();

	@Override
	public void synchronize(FesaDocument document, boolean localCompile) throws FesaException {
		DefaultSynchronizerData data = new DefaultSynchronizerData(this, document, localCompile, true);
		Document source = data.entity.getXmlDocument();
		String kind = source.getDocumentElement().getNodeName();
		List<GeneratorConfiguration.Generator> generators = data.config.getGenerators(kind);
		// Throwing here keeps a document of an unknown kind from being reported synchronized with
		// nothing made.
		if (generators.isEmpty()) {
			throw new FesaException("The code generation of framework " + data.entityFesaVersion + " has no generator for " + kind + " documents");
		}
		if (data.entity instanceof DeployUnit) {
			// The locations are set on the DOM before any generator runs, so every stylesheet sees
			// them. The workspace root is the parent of the project folder.
			locateClasses(source, data.files.projectDir.getParentFile());
		}
		for (GeneratorConfiguration.Generator generator : generators) {
			// The system id gives stylesheets the document's URI as base for relative references.
			// The generators run in configuration order, and the first failure stops the rest.
			generate(generator, data, new DOMSource(source, document.toURI().toString()));
		}
		LOGGER.info("{} synchronized in {}", document.getName(), data.files.projectDir);
	}

	/**
	 * Reads the code generation configuration of the given name of the framework version.
	 */
	GeneratorConfiguration getConfiguration(String fileName, Version fesaVersion) throws FesaException {
		File file = ResourceLocator.getInstance().getCodegenCoreResource(fileName, fesaVersion, ResourceLocator.ResourceType.XML);
		if (!file.isFile()) {
			throw new FesaException("Framework " + fesaVersion + " has no code generation configuration " + file);
		}
		return new GeneratorConfiguration(file);
	}

	/**
	 * Deletes the folder and all it holds, if it exists.
	 */
	void deleteGeneratedDir(File dir) throws FesaException {
		if (!dir.exists()) {
			return;
		}
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			// In reverse order a path comes after everything below it, so each folder is empty
			// when deleted. The walk's lazy errors arrive as UncheckedIOException.
			for (Iterator<Path> i = paths.sorted(Comparator.reverseOrder()).iterator(); i.hasNext();) {
				Files.delete(i.next());
			}
		} catch (IOException | UncheckedIOException e) {
			throw new FesaException("Could not delete the generated folder " + dir + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the folder of each class of the deploy unit on its class element.
	 */
	private static void locateClasses(Document deployUnit, File workspaceRoot) throws FesaException {
		for (Element element : XmlUtils.getChildElements(deployUnit.getDocumentElement(), CLASS_TAG)) {
			DesignClassHeader c = new DesignClassHeader(element);
			Version version = new Version(c.getMajorVersion(), c.getMinorVersion(), c.getTinyVersion());
			// Throws when a class version is neither in the workspace nor released, before any
			// file is generated.
			element.setAttribute(LOCATION_ATTR, ClassProjectLocator.getClassFolder(workspaceRoot, c.getName(), version).getAbsolutePath());
		}
	}

	private void generate(GeneratorConfiguration.Generator generator, DefaultSynchronizerData data, DOMSource source) throws FesaException {
		File target;
		try {
			// The configuration names a public field of DefaultSynchronizerDataFiles, read by
			// reflection, so renaming a field breaks every configuration naming it. A missing or
			// non-public field becomes a FesaException.
			File folder = (File) DefaultSynchronizerData.DefaultSynchronizerDataFiles.class.getField(generator.folder).get(data.files);
			target = new File(folder, StringUtils.replaceParameters(generator.file, data.params));
		} catch (ReflectiveOperationException e) {
			throw new FesaException("The generator " + generator.stylesheet + " names no project folder: " + generator.folder, e);
		}
		// Files of non-overwriting generators are made only when absent, so the user's edits
		// survive.
		if (!generator.overwrite && target.exists()) {
			LOGGER.debug("{} is kept", target);
			return;
		}
		try {
			Transformer transformer = transformerFactory.newTransformer(new StreamSource(generator.stylesheet));
			data.params.forEach(transformer::setParameter);
			StringWriter text = new StringWriter();
			// The output is built in memory first, so a failing transform leaves an existing
			// target untouched.
			transformer.transform(source, new StreamResult(text));
			Files.createDirectories(target.getParentFile().toPath());
			// Files.writeString writes UTF-8, creating or truncating the target.
			Files.writeString(target.toPath(), text.toString());
		} catch (TransformerException | IOException e) {
			throw new FesaException("The generator " + generator.stylesheet.getName() + " could not make " + target + ": " + e.getMessage(), e);
		}
		LOGGER.debug("{} generated by {}", target, generator.stylesheet.getName());
	}
}
