package cern.fesa.plugin.finder;

import cern.fesa.control.creation.FesaProjectUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.ClassProjectNature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the classes of the workspace: the designs "src/&lt;project&gt;.design" of the open class projects.
 */
public class ClassFinder {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClassFinder.class);

	/**
	 * Returns the classes of the workspace, read from their designs.
	 *
	 * @throws FesaException if a design cannot be read
	 */
	public Set<DesignClass> findLocalClasses() throws FesaException {
		Set<DesignClass> classes = new HashSet<>();
		for (IFile file : getClasses()) {
			// One unreadable design stops the whole search with the exception.
			classes.add(new FesaDocument(file.getLocation().toFile()).read());
		}
		return classes;
	}

	/**
	 * Returns the design files of the open class projects.
	 */
	public List<IFile> getClasses() {
		List<IFile> files = new ArrayList<>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			try {
				// isOpen is tested first because the natures of a closed project cannot be read.
				if (project.isOpen() && project.hasNature(ClassProjectNature.NATURE_ID)) {
					// The path given for the project name is taken relative to the project.
					IFile design = project.getFile(FesaProjectUtils.getClassDocument(project.getName()).getPath());
					if (design.exists()) {
						files.add(design);
					}
				}
			} catch (CoreException e) {
				// Only this project is skipped; the others are still searched.
				LOGGER.warn("Could not read the natures of {}: {}", project.getName(), e.getMessage());
			}
		}
		return files;
	}
}
