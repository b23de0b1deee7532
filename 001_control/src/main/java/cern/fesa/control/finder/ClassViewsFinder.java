package cern.fesa.control.finder;

import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Gives what a class design sees of the classes it names: the properties, constants and custom
 * types of its associated classes ("association" elements) and the properties of its composed
 * classes ("composition" elements). Each named class is read from its workspace project or from
 * its release (see {@link ClassProjectLocator#getClassDesign}); a reference that is incomplete or
 * names a class found in neither is left out with a warning.
 */
public final class ClassViewsFinder {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClassViewsFinder.class);

	/**
	 * The "//" selects association elements at any depth of the design, not only direct children.
	 */
	private static final String ASSOCIATIONS_XPATH = "//association";

	private static final String COMPOSITIONS_XPATH = "//composition";

	private ClassViewsFinder() {
	}

	/**
	 * Returns the property names of the associated classes.
	 */
	public static SortedSet<String> getAssociatedClassProps(DesignClass model, File workspaceRoot) throws FesaException {
		// A sorted set orders the names and merges duplicates that several classes share.
		SortedSet<String> names = new TreeSet<>();
		for (DesignClass design : getDesigns(model, ASSOCIATIONS_XPATH, workspaceRoot)) {
			names.addAll(design.getPropertyNames());
		}
		return names;
	}

	/**
	 * Returns the constant names of the associated classes.
	 */
	public static SortedSet<String> getAssociatedClassConstantNames(DesignClass model, File workspaceRoot) throws FesaException {
		SortedSet<String> names = new TreeSet<>();
		for (DesignClass design : getDesigns(model, ASSOCIATIONS_XPATH, workspaceRoot)) {
			names.addAll(design.getCustomConstantNames());
		}
		return names;
	}

	/**
	 * Returns the state enum names of the associated classes.
	 */
	public static SortedSet<String> getAssociatedClassStateEnumNames(DesignClass model, File workspaceRoot) throws FesaException {
		SortedSet<String> names = new TreeSet<>();
		for (DesignClass design : getDesigns(model, ASSOCIATIONS_XPATH, workspaceRoot)) {
			names.addAll(design.getStateEnumNames());
		}
		return names;
	}

	/**
	 * Returns the enum and bit enum names of the associated classes.
	 */
	public static SortedSet<String> getAssociatedClassEnumNames(DesignClass model, File workspaceRoot) throws FesaException {
		SortedSet<String> names = new TreeSet<>();
		for (DesignClass design : getDesigns(model, ASSOCIATIONS_XPATH, workspaceRoot)) {
			// Enums and bit enums go into one set, so a name used by both kinds appears once.
			names.addAll(design.getEnumNames());
			names.addAll(design.getBitEnumNames());
		}
		return names;
	}

	/**
	 * Returns the struct names of the associated classes.
	 */
	public static SortedSet<String> getAssociatedClassStructNames(DesignClass model, File workspaceRoot) throws FesaException {
		SortedSet<String> names = new TreeSet<>();
		for (DesignClass design : getDesigns(model, ASSOCIATIONS_XPATH, workspaceRoot)) {
			names.addAll(design.getStructNames());
		}
		return names;
	}

	/**
	 * Returns the property names of the composed classes.
	 */
	public static SortedSet<String> getComposedClassProps(DesignClass model, File workspaceRoot) throws FesaException {
		SortedSet<String> names = new TreeSet<>();
		for (DesignClass design : getDesigns(model, COMPOSITIONS_XPATH, workspaceRoot)) {
			names.addAll(design.getPropertyNames());
		}
		return names;
	}

	/**
	 * Reads the designs of the classes the selected elements name.
	 */
	private static List<DesignClass> getDesigns(DesignClass model, String xpath, File workspaceRoot) throws FesaException {
		List<DesignClass> designs = new ArrayList<>();
		// Every call reads all referenced designs again. Asking for several views reads each class
		// once per view.
		for (Element reference : model.getElements(xpath)) {
			DesignClassHeader header = new DesignClassHeader(reference);
			try {
				// The version is built from the reference's major, minor and tiny parts. A
				// reference lacking them throws and is left out below.
				Version version = new Version(header.getMajorVersion(), header.getMinorVersion(), header.getTinyVersion());
				designs.add(ClassProjectLocator.getClassDesign(workspaceRoot, header.getName(), version).read());
			} catch (FesaException e) {
				LOGGER.warn("Class reference left out: {}", e.getMessage());
			}
		}
		return designs;
	}
}
