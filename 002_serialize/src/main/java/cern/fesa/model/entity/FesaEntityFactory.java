package cern.fesa.model.entity;

import cern.fesa.model.exception.FesaException;

import org.w3c.dom.Document;

/**
 * Creates the entity matching a document's root element.
 */
public final class FesaEntityFactory {

	private FesaEntityFactory() {
	}

	/**
	 * Wraps the document (not a copy) in a {@link DesignClass} for root "equipment-model", a
	 * {@link DeployUnit} for "deploy-unit" or an {@link InstantiationClass} for
	 * "instantiation-unit".
	 *
	 * @throws FesaException for any other root
	 */
	public static FesaEntity newFesaEntity(Document document) throws FesaException {
		// A document with no root element yields "", so it reaches the default branch and is
		// reported as an unknown root rather than failing with a null pointer.
		String root = document.getDocumentElement() == null ? "" : document.getDocumentElement().getNodeName();
		switch (root) {
		case "equipment-model":
			return new DesignClass(document);
		case "deploy-unit":
			return new DeployUnit(document);
		case "instantiation-unit":
			return new InstantiationClass(document);
		default:
			throw new FesaException("Not a framework document (root element '" + root + "')");
		}
	}
}
