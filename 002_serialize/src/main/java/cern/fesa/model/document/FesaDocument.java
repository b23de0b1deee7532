package cern.fesa.model.document;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A framework document file: a class design (".design"), a deploy unit (".deploy") or an
 * instantiation unit (".instance", ".instancesubset"). Reading it parses the file into an entity
 * that wraps the parsed DOM; changes to that entity reach the file only through
 * {@link #write(FesaEntity)}.
 */
public class FesaDocument extends File {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(FesaDocument.class);

	private static final String DESIGN_EXTENSION = ".design";

	private static final String INSTANCE_EXTENSION = ".instance";

	private static final String INSTANCE_SUBSET_EXTENSION = ".instancesubset";

	private static final String SOURCE_FOLDER = "src";

	/**
	 * Creates the document for the given file.
	 */
	public FesaDocument(File file) {
		super(file.getPath());
	}

	/**
	 * Creates the document for the given file URI.
	 */
	public FesaDocument(URI uri) {
		super(uri);
	}

	/**
	 * Creates the document for the given path.
	 */
	public FesaDocument(String pathname) {
		super(pathname);
	}

	/**
	 * Creates the document for the given child path of a directory.
	 */
	public FesaDocument(File parent, String child) {
		super(parent, child);
	}

	/**
	 * Parses the file (anew on every call) into the entity its root element names: a
	 * {@code DesignClass}, {@code DeployUnit} or {@code InstantiationClass}.
	 *
	 * @throws FesaException if the file cannot be read or parsed, or holds no framework document
	 */
	@SuppressWarnings("unchecked")
	public <T extends FesaEntity> T read() throws FesaException {
		LOGGER.trace("Reading {}", this);
		try {
			// The cast is unchecked: reading a design into a DeployUnit variable fails with
			// ClassCastException at the caller, not here.
			return (T) FesaEntityFactory.newFesaEntity(XmlUtils.buildDocument(this));
		} catch (FesaException e) {
			// A framework error keeps its message with the file appended; any other failure, I/O
			// or parsing, is wrapped with the file named first.
			throw new FesaException(e.getMessage() + " in " + this, e);
		} catch (Exception e) {
			throw new FesaException("Could not read " + this + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the entity's document into this file, replacing its content.
	 *
	 * @throws FesaException if the file cannot be written
	 */
	public void write(FesaEntity entity) throws FesaException {
		LOGGER.trace("Writing {}", this);
		try {
			XmlUtils.writeDocument(this, entity.getXmlDocument());
		} catch (Exception e) {
			throw new FesaException("Could not write " + this + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Tells by its extension whether the file is a class design.
	 */
	public boolean isDesignClass() {
		// Judged by the name only; the content is not read.
		return getName().endsWith(DESIGN_EXTENSION);
	}

	/**
	 * Tells by its extension whether the file is an instantiation unit or an instance subset.
	 */
	public boolean isInstantiationClass() {
		return getName().endsWith(INSTANCE_EXTENSION) || getName().endsWith(INSTANCE_SUBSET_EXTENSION);
	}

	/**
	 * Returns the project directory of the document: the parent of the nearest enclosing "src"
	 * folder (for example "ws/DU" for "ws/DU/src/test/fec/DeviceData.instance").
	 *
	 * @throws FesaException if the document is not inside a "src" folder
	 */
	public File getProjectPath() throws FesaException {
		// Absolute first, so a relative path can still reach folders above the working directory;
		// the search starts at the parent, so the file itself is never taken as the "src" folder.
		File folder = getAbsoluteFile().getParentFile();
		// The nearest "src" upwards wins: "ws/DU/src/test/src/x.instance" gives "ws/DU/src/test".
		while (folder != null && !folder.getName().equals(SOURCE_FOLDER)) {
			folder = folder.getParentFile();
		}
		// A "src" directly at the file-system root has no parent to return.
		if (folder == null || folder.getParentFile() == null) {
			throw new FesaException(this + " is not inside a project's " + SOURCE_FOLDER + " folder");
		}
		return folder.getParentFile();
	}
}
