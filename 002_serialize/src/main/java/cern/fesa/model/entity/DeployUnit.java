package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A deploy unit (".deploy", root "deploy-unit"). Its header is "information" with
 * "deploy-unit-name", "deploy-unit-version" ("major.minor.tiny"), "state" and "fesa-version"; the
 * classes it deploys are "class" elements below the root, each with "class-name" and
 * "class-{major,minor,tiny}-version"; its executables are "executable" elements.
 */
public class DeployUnit extends FesaEntity {

	private static final String NAME_TAG = "deploy-unit-name";

	private static final String VERSION_TAG = "deploy-unit-version";

	/**
	 * Wraps the given deploy-unit document.
	 */
	public DeployUnit(Document document) {
		super(document);
	}

	/**
	 * Returns the deploy-unit name.
	 */
	@Override
	public String getName() throws FesaException {
		return getInformationText(NAME_TAG);
	}

	/**
	 * Changes the deploy-unit name.
	 */
	@Override
	public void setName(String name) throws FesaException {
		setInformationText(NAME_TAG, name);
	}

	/**
	 * Returns the deploy-unit version.
	 */
	@Override
	public Version getVersion() throws FesaException {
		// Parsed from one "major.minor.tiny" text, whereas a design's version is assembled from
		// three elements.
		return new Version(getInformationText(VERSION_TAG));
	}

	/**
	 * Returns the header of the deploy unit.
	 *
	 * @throws FesaException if there is none
	 */
	public DeployUnitHeader getHeader() throws FesaException {
		return new DeployUnitHeader(getInformation());
	}

	/**
	 * Returns the identities of the deployed classes, in document order.
	 */
	public List<DesignClassHeader> getClasses() {
		List<DesignClassHeader> classes = new ArrayList<>();
		// Only direct children of the root named "class" count; a unit deploying no class gives an
		// empty list, never null.
		for (Element c : XmlUtils.getChildElements(getXmlDocument().getDocumentElement(), "class")) {
			classes.add(new DesignClassHeader(c));
		}
		return classes;
	}
}
