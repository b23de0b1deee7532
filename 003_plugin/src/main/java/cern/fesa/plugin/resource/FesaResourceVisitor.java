package cern.fesa.plugin.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;

/**
 * Collects the deploy-unit (".deploy") and instance (".instance") documents of the resources it visits.
 */
public class FesaResourceVisitor implements IResourceVisitor {

	private final List<IFile> deployUnits = new ArrayList<>();

	private final List<IFile> instances = new ArrayList<>();

	@Override
	public boolean visit(IResource resource) {
		// Only files are collected. Folders and projects are walked through.
		if (resource.getType() == IResource.FILE) {
			if ("deploy".equals(resource.getFileExtension())) {
				deployUnits.add((IFile) resource);
			} else if ("instance".equals(resource.getFileExtension())) {
				instances.add((IFile) resource);
			}
		}
		// Returning true makes the walk go on into the members of every container.
		return true;
	}

	/**
	 * Returns the deploy-unit documents visited so far.
	 */
	public Collection<IFile> getDeployUnits() {
		// The internal list itself is returned, so later visits keep adding to it.
		return deployUnits;
	}

	/**
	 * Returns the instance documents visited so far.
	 */
	public Collection<IFile> getInstances() {
		return instances;
	}
}
