package cern.fesa.plugin.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.eclipse.wst.xsd.contentmodel.internal.CMNodeImpl;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDIdentityConstraintDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.w3c.dom.Element;

/**
 * Look-ups in the XML schema of an edited document: the schema declaration of an element is found through
 * the content model the editor's structured model keeps for the document.
 */
public final class SchemaHelper {

	private SchemaHelper() {
	}

	/**
	 * Returns the identity constraints (key, keyref, unique) declared on the schema element of the given
	 * element; an empty list when the element has no schema declaration.
	 */
	public static List<XSDIdentityConstraintDefinition> findIdentityConstraints(Element element) {
		XSDElementDeclaration declaration = findDeclaration(element);
		if (declaration == null) {
			// A fresh list, which the caller may change.
			return new ArrayList<>();
		}
		// Copied, so the caller's changes never reach the schema model.
		return new ArrayList<>(declaration.getIdentityConstraintDefinitions());
	}

	/**
	 * Tells whether the schema type of the given element is the named type or derives from it.
	 */
	public static boolean isElementOfXSDType(Element element, String xsdTypeName) {
		XSDElementDeclaration declaration = findDeclaration(element);
		XSDTypeDefinition type = declaration == null ? null : declaration.getTypeDefinition();
		while (type != null) {
			// Only the unqualified name is compared, and the namespace is ignored. An anonymous
			// type has a null name and never matches.
			if (xsdTypeName.equals(type.getName())) {
				return true;
			}
			// the base of the ur-types is themselves
			type = type.getBaseType() == type ? null : type.getBaseType();
		}
		return false;
	}

	/**
	 * The resolved schema declaration of the element, or null if its document has no content model or the
	 * model is not an XML schema.
	 */
	private static XSDElementDeclaration findDeclaration(Element element) {
		ModelQuery modelQuery = ModelQueryUtil.getModelQuery(element.getOwnerDocument());
		CMElementDeclaration cm = modelQuery == null ? null : modelQuery.getCMElementDeclaration(element);
		// Only a schema-based content model has a CMNodeImpl with an XSD key; any other model
		// gives null here.
		Object key = cm instanceof CMNodeImpl ? ((CMNodeImpl) cm).getKey() : null;
		if (key instanceof XSDElementDeclaration) {
			// Resolving follows a ref to the global declaration, whose type and constraints are
			// the ones that apply.
			return ((XSDElementDeclaration) key).getResolvedElementDeclaration();
		}
		return null;
	}
}
