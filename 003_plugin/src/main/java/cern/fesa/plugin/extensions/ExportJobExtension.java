package cern.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lab's hooks of the export job, a Spring bean: a file the database stored is refreshed, since
 * an instance file then holds the device IDs the database assigned.
 */
public class ExportJobExtension {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExportJobExtension.class);

	/**
	 * Called after the database stored the document of the file.
	 */
	public void afterSingleExport(IFile file, FesaDocument document) throws CoreException {
		file.refreshLocal(IResource.DEPTH_ZERO, null);
	}

	/**
	 * Called once all files of the job were handled, exported or not.
	 */
	public void afterExport(List<IFile> files) {
		LOGGER.info("Export of {} file(s) done", files.size());
	}
}
