package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;

import java.io.File;
import java.util.List;

/**
 * A rule a document must follow beyond its schema. Each rule looks only at the kinds of document
 * it is about and returns nothing for the others.
 */
public interface ValidationRule {

	/**
	 * Returns the problems the rule finds in the entity of the project at the given path.
	 */
	List<FesaDocumentError> execute(File projectPath, FesaEntity entity);

	/**
	 * Mends in the entity what the rule can mend, and tells whether the entity changed.
	 */
	boolean fix(File projectPath, FesaEntity entity);
}
