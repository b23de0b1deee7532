package cern.fesa.plugin.finder;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.resource.FesaResourceVisitor;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the deploy units of the workspace. It keeps the deploy-unit documents it knows: the workspace is
 * scanned on first use (or when asked to), and new deploy-unit projects are added as they are created.
 */
public class DeployUnitFinder {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeployUnitFinder.class);

	/** The deploy-unit documents known; null before the first scan. */
	private Set<IFile> deployUnits;

	/**
	 * Returns the deploy-unit documents that deploy the given class, scanning the workspace anew if
	 * asked to. Documents that cannot be read are left out.
	 *
	 * @throws FesaException if the class name cannot be read or the workspace cannot be scanned
	 */
	public synchronized Set<IFile> findDeployUnitsForClass(DesignClass designClass, boolean rescan) throws FesaException {
		// The first call scans the workspace. Synchronized, so concurrent callers never scan twice
		// at once or see a half-built set.
		if (deployUnits == null || rescan) {
			scan();
		}
		String className = designClass.getName();
		Set<IFile> found = new LinkedHashSet<>();
		// An explicit iterator so that deleted documents can be removed during the loop.
		for (Iterator<IFile> files = deployUnits.iterator(); files.hasNext();) {
			IFile file = files.next();
			if (!file.exists()) {
				// A deleted document leaves the known set until a rescan finds it again.
				files.remove();
				continue;
			}
			try {
				// Each document is read anew on every search, so edits made since the scan count.
				FesaEntity entity = new FesaDocument(file.getLocation().toFile()).read();
				if (entity instanceof DeployUnit) {
					for (DesignClassHeader deployed : ((DeployUnit) entity).getClasses()) {
						if (className.equals(deployed.getName())) {
							// A set, so a unit that names the class twice is listed once, in scan
							// order.
							found.add(file);
						}
					}
				}
			} catch (FesaException e) {
				LOGGER.warn("Deploy unit {} left out: {}", file.getFullPath(), e.getMessage());
			}
		}
		return found;
	}

	/**
	 * Adds the deploy unit "src/&lt;project&gt;.deploy" of a new deploy-unit project.
	 */
	public synchronized void addDeployUnit(IProject project) {
		// Before the first scan nothing is kept, since the scan will find the project's document.
		if (deployUnits != null) {
			// The file may not exist yet. If it still does not exist at the next search, it is
			// dropped.
			deployUnits.add(project.getFile(LabConstants.SRC_FOLDER + "/" + project.getName() + LabConstants.DEPLOY_EXTENSION));
		}
	}

	private void scan() throws FesaException {
		FesaResourceVisitor visitor = new FesaResourceVisitor();
		try {
			ResourcesPlugin.getWorkspace().getRoot().accept(visitor);
		} catch (CoreException e) {
			// On failure the known set stays as it was, or stays null before the first successful
			// scan.
			throw new FesaException("Could not scan the workspace for deploy units: " + e.getMessage(), e);
		}
		// A copy of the visitor's result, so later additions and removals only change this
		// finder's set.
		deployUnits = new LinkedHashSet<>(visitor.getDeployUnits());
		LOGGER.debug("Deploy units of the workspace: {}", deployUnits);
	}
}
