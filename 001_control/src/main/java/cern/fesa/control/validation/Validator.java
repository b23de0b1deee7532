package cern.fesa.control.validation;

import cern.fesa.control.validation.internal.LabAllOperationalGSIPropertesRule;
import cern.fesa.control.validation.internal.LabCustomActionRule;
import cern.fesa.control.validation.internal.LabDeviceConfigurationRule;
import cern.fesa.control.validation.internal.LabDeviceControlCheckRule;
import cern.fesa.control.validation.internal.LabDeviceInstanceNameRule;
import cern.fesa.control.validation.internal.LabDevicePowerCheckRule;
import cern.fesa.control.validation.internal.LabDevicePowerStateCheckRule;
import cern.fesa.control.validation.internal.LabDeviceStateCheckRule;
import cern.fesa.control.validation.internal.LabDeviceStatusItemCheckRule;
import cern.fesa.control.validation.internal.LabForbiddenNamesRule;
import cern.fesa.control.validation.internal.LabGlobalDeviceInstanceNameRule;
import cern.fesa.control.validation.internal.LabInvalidCharactersRule;
import cern.fesa.control.validation.internal.LabNonGSIPropertyUsageRule;
import cern.fesa.control.validation.internal.LabSplitModeUsageRule;
import cern.fesa.control.validation.internal.LabValidateDeviceNamesAcrossInstantiations;
import cern.fesa.control.validation.internal.ValidationRule;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates a design, deploy-unit or instance document: against the schema the document names,
 * then with every validation rule. Rules whose strictness depends on the release environment
 * follow the current one.
 */
public class Validator {

	private static final Logger LOGGER = LoggerFactory.getLogger(Validator.class);

	/**
	 * The rules run in this order, both to mend and to check. The instances are shared by every
	 * call, so a rule must keep nothing from one document to the next.
	 */
	private static final List<ValidationRule> RULES = List.of(new LabAllOperationalGSIPropertesRule(), new LabCustomActionRule(),
			new LabDeviceConfigurationRule(), new LabDeviceControlCheckRule(), new LabDeviceInstanceNameRule(),
			new LabDevicePowerCheckRule(), new LabDevicePowerStateCheckRule(), new LabDeviceStateCheckRule(),
			new LabDeviceStatusItemCheckRule(), new LabForbiddenNamesRule(), new LabGlobalDeviceInstanceNameRule(),
			new LabInvalidCharactersRule(), new LabNonGSIPropertyUsageRule(), new LabSplitModeUsageRule(),
			new LabValidateDeviceNamesAcrossInstantiations());

	/**
	 * Returns the problems of the document, errors and warnings; a document that cannot be read
	 * gives one error. With fix, the document fixer and the rules first mend what they can, and a
	 * changed document is written back before it is checked.
	 */
	public List<FesaDocumentError> validate(FesaDocument document, boolean fix) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			// A read failure skips mending and every check, and the catch below gives the single
			// error.
			FesaEntity entity = document.read();
			File projectPath = getProjectPath(document);
			// Mending comes before any check, so the problems describe the document as it was
			// written back.
			if (fix) {
				fix(document, entity, projectPath);
			}
			// Schema problems are collected, not thrown, so every rule still runs after them.
			validateSchema(document, entity, errors);
			for (ValidationRule rule : RULES) {
				errors.addAll(rule.execute(projectPath, entity));
			}
		} catch (FesaException e) {
			// Only reading and mending throw here, and both come before any check, so this error
			// stands alone.
			errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, e.getMessage()));
		}
		LOGGER.debug("{}: {} problem(s)", document, errors.size());
		return errors;
	}

	/**
	 * Tells whether the problems hold an error, not only warnings.
	 */
	public static boolean containsError(List<FesaDocumentError> errors) {
		for (FesaDocumentError error : errors) {
			if (error.level == FesaDocumentError.ErrorLevel.ERROR) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A document outside a project's "src" folder (a template, a released design) counts as in the
	 * project of its own folder.
	 */
	private static File getProjectPath(FesaDocument document) {
		try {
			return document.getProjectPath();
		} catch (FesaException e) {
			// For example, /work/T.design counts as in the project /work.
			return document.getAbsoluteFile().getParentFile();
		}
	}

	private static void fix(FesaDocument document, FesaEntity entity, File projectPath) throws FesaException {
		// The fixer goes first, then every rule. |= is used rather than ||, so no rule's fix is
		// skipped once an earlier one reports a change.
		boolean modified = ServiceLocator.getService(DocumentFixer.class).fix(entity);
		for (ValidationRule rule : RULES) {
			modified |= rule.fix(projectPath, entity);
		}
		if (modified) {
			LOGGER.info("{} fixed", document.getName());
			// The document is written once, after all mends, and only when something changed.
			document.write(entity);
		}
	}

	/**
	 * Checks the document against the schema it names; a relative schema location is taken from
	 * the document's folder. A schema that cannot be had gives one error.
	 */
	private static void validateSchema(FesaDocument document, FesaEntity entity, final List<FesaDocumentError> errors) {
		try {
			File schema = entity.getSchema();
			// For example, the schema "../xsd/d.xsd" of /p/src/A.design becomes
			// /p/src/../xsd/d.xsd.
			if (!schema.isAbsolute()) {
				schema = new File(document.getAbsoluteFile().getParentFile(), schema.getPath());
			}
			// This is checked first, so a missing schema gives one clear error rather than a
			// schema parse failure.
			if (!schema.isFile()) {
				throw new FesaException("The schema " + schema + " of " + document.getName() + " does not exist");
			}
			javax.xml.validation.Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema)
					.newValidator();
			// The handlers record problems instead of throwing, so one pass reports every problem
			// with its line and column.
			validator.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(SAXParseException e) {
					errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, e.getMessage(), e.getLineNumber(), e.getColumnNumber(), null));
				}

				@Override
				public void error(SAXParseException e) {
					errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, e.getMessage(), e.getLineNumber(), e.getColumnNumber(), null));
				}

				@Override
				public void fatalError(SAXParseException e) {
					// A fatal error is recorded at the same level as an error.
					error(e);
				}
			});
			validator.validate(new StreamSource(document));
		} catch (FesaException | SAXException | IOException e) {
			// This is one error for the whole schema check. The rules still run afterwards.
			errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, "Could not check " + document.getName() + " against its schema: " + e.getMessage()));
		}
	}
}
