package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Framework names validation rule: the names of the properties and actions of a class design
 * become names in the generated C++ code, so a C++ keyword is an error. Subclasses add their own
 * checks of the design in {@link #performLabSpecificChecks(DesignClass, List)}.
 */
public class ForbiddenNamesRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(ForbiddenNamesRule.class);

	/**
	 * Names are matched in full and by case: "Class" and "int32" pass, "class" fails. The set also
	 * holds the alternative operator tokens such as "and" and "xor".
	 */
	private static final Set<String> RESERVED_NAMES = Set.of("alignas", "alignof", "and", "and_eq", "asm", "auto", "bitand",
			"bitor", "bool", "break", "case", "catch", "char", "char8_t", "char16_t", "char32_t", "class", "compl", "concept",
			"const", "consteval", "constexpr", "constinit", "const_cast", "continue", "co_await", "co_return", "co_yield",
			"decltype", "default", "delete", "do", "double", "dynamic_cast", "else", "enum", "explicit", "export", "extern",
			"false", "float", "for", "friend", "goto", "if", "inline", "int", "long", "mutable", "namespace", "new",
			"noexcept", "not", "not_eq", "nullptr", "operator", "or", "or_eq", "private", "protected", "public", "register",
			"reinterpret_cast", "requires", "return", "short", "signed", "sizeof", "static", "static_assert", "static_cast",
			"struct", "switch", "template", "this", "thread_local", "throw", "true", "try", "typedef", "typeid", "typename",
			"union", "unsigned", "using", "virtual", "void", "volatile", "wchar_t", "while", "xor", "xor_eq");

	/**
	 * Reports every property and action of a design named with a C++ keyword as an error, then
	 * runs the subclass checks. Exceptions are logged, and the errors found so far are returned.
	 */
	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			// Any other kind of document gets an empty list.
			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;
				checkNames(design.getPropertyElements(), "property", errors);
				checkNames(design.getActionElements(), "action", errors);
				// The subclass checks run after both name checks and add to the same list.
				performLabSpecificChecks(design, errors);
			}
		} catch (FesaException e) {
			// A read failure is only logged. It never becomes a problem of the document, and the
			// errors found before it are still returned.
			LOGGER.error("Could not apply forbidden names rule: " + e.getMessage());
		}
		return errors;
	}

	/**
	 * Adds the checks of a subclass to the same list of errors; here there are none.
	 *
	 * @throws FesaException if the design cannot be read
	 */
	protected void performLabSpecificChecks(DesignClass design, List<FesaDocumentError> errors) throws FesaException {
	}

	private void checkNames(List<Element> elements, String kind, List<FesaDocumentError> errors) {
		for (Element element : elements) {
			String name = element.getAttribute("name");
			if (RESERVED_NAMES.contains(name)) {
				String message = "\"" + name + "\" is a reserved word of C++ and cannot be the name of a " + kind + ".";
				// The position is -1, -1; the error points to the element by its XPath instead of
				// by line.
				errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element)));
			}
		}
	}

	/**
	 * Names are not changed automatically.
	 */
	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		// The rule never reports a change, so it never causes a rewrite.
		return false;
	}
}
