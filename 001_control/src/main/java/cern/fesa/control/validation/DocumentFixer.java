package cern.fesa.control.validation;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

/**
 * Mends documents for compatibility before they are validated, a Spring bean. Its own part has no
 * mends yet; a subclass adds those of the lab in {@link #fixLabSpecific(FesaEntity)}.
 */
public class DocumentFixer {

	private VersionManager versionManager;

	private ReleaseManager releaseManager;

	public void setVersionManager(VersionManager versionManager) {
		this.versionManager = versionManager;
	}

	public void setReleaseManager(ReleaseManager releaseManager) {
		this.releaseManager = releaseManager;
	}

	/**
	 * Mends the entity and tells whether it changed.
	 *
	 * @throws FesaException if the entity or a document it depends on cannot be read
	 */
	public boolean fix(FesaEntity entity) throws FesaException {
		// The answer is whatever the lab part returns. A subclass that changes the entity must
		// return true, or Validator does not write the document back.
		return fixLabSpecific(entity);
	}

	/**
	 * Mends what is specific to the lab; here nothing.
	 *
	 * @throws FesaException if the entity or a document it depends on cannot be read
	 */
	protected boolean fixLabSpecific(FesaEntity entity) throws FesaException {
		// Nothing is mended, so false keeps Validator from rewriting the document.
		return false;
	}
}
