package cern.fesa.plugin.finder;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.resource.FesaResourceVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the instance documents of the workspace.
 */
public class InstanceFinder {

	private static final Logger LOGGER = LoggerFactory.getLogger(InstanceFinder.class);

	/**
	 * Returns the instance documents of the workspace that instantiate the given deploy unit (by its
	 * name). Documents that cannot be read are left out.
	 *
	 * @throws FesaException if the deploy-unit name cannot be read or the workspace cannot be scanned
	 */
	public Collection<IFile> findInstanceFilesForDeployUnit(DeployUnit deployUnit) throws FesaException {
		String name = deployUnit.getName();
		FesaResourceVisitor visitor = new FesaResourceVisitor();
		try {
			// The visitor returns true for every resource, so this walks the whole workspace tree
			// and collects every .instance file in it.
			ResourcesPlugin.getWorkspace().getRoot().accept(visitor);
		} catch (CoreException e) {
			throw new FesaException("Could not scan the workspace for instances: " + e.getMessage(), e);
		}
		List<IFile> found = new ArrayList<>();
		for (IFile file : visitor.getInstances()) {
			try {
				// Every instance document is read in full. Only those whose root is an
				// instantiation naming this deploy unit are kept; any other document type is
				// skipped.
				FesaEntity entity = new FesaDocument(file.getLocation().toFile()).read();
				if (entity instanceof InstantiationClass && name.equals(((InstantiationClass) entity).getDeployUnitName())) {
					found.add(file);
				}
			} catch (FesaException e) {
				// An unreadable document is only logged, so one bad file never stops the search.
				LOGGER.warn("Instance {} left out: {}", file.getFullPath(), e.getMessage());
			}
		}
		return found;
	}
}
