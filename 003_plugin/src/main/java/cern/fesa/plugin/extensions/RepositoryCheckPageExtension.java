package cern.fesa.plugin.extensions;

import cern.fesa.control.release.LabReleaseDBInfos;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import java.util.ArrayList;
import java.util.List;

/**
 * The lab's checks of the release pre-check page, a Spring bean: a class design or deploy unit whose
 * version the release database holds already is released again over it.
 */
public class RepositoryCheckPageExtension {

	/**
	 * Returns the lab warnings of the document (none if it has none): its version as the release
	 * database holds it, with the environment it was released into.
	 *
	 * @throws FesaException if the document cannot be read
	 */
	public String[] getLabWarnings(FesaDocument document) throws FesaException {
		List<String> warnings = new ArrayList<>();
		FesaEntity entity = document.read();
		// The document's version is both the key of the query and the version shown for classes.
		String version = entity.getVersion().toString();
		// Documents that are neither a class design nor a deploy unit give no warnings.
		if (entity instanceof DesignClass) {
			LabReleaseDBInfos.fesadata[] classes = LabReleaseDBInfos.getClassData(entity.getName(), version);
			// A null answer from the database counts as no earlier release.
			for (LabReleaseDBInfos.fesadata c : classes == null ? new LabReleaseDBInfos.fesadata[0] : classes) {
				// Each warning ends with a newline so the page can join them directly.
				warnings.add(c.getName() + " " + version + " (" + c.getState() + ", framework " + c.getFesaVersion() + ")\n");
			}
		} else if (entity instanceof DeployUnit) {
			LabReleaseDBInfos.fesaDUdata[] deployUnits = LabReleaseDBInfos.getDUData(entity.getName(), version);
			for (LabReleaseDBInfos.fesaDUdata d : deployUnits == null ? new LabReleaseDBInfos.fesaDUdata[0] : deployUnits) {
				// For deploy units the version shown is the one the database returned.
				warnings.add(d.getName() + " " + d.getVersion() + " (" + d.getState() + ", framework " + d.getFrameworkVersion() + ")\n");
			}
		}
		return warnings.toArray(new String[0]);
	}
}
