package cern.fesa.control.deploymentSystem;

import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Access to the deployment system's info file, which records the configuration stored for each
 * FEC, next to the FEC configuration base:
 *
 * <pre>
 * &lt;root&gt;
 *   &lt;fec name="..." os-image="..." fesa-version="..." state="..." timing-version="..." misc="..." misc-value="true|false"&gt;
 *     &lt;deploy-unit name="..." version="..." fesa-version="..." state="..." timestamp="..."/&gt;
 *   &lt;/fec&gt;
 * &lt;/root&gt;
 * </pre>
 */
public class DSConfigurationXMLAPI {

	private static final Logger LOGGER = LoggerFactory.getLogger(DSConfigurationXMLAPI.class);

	/**
	 * A fixed absolute path, independent of the working directory.
	 */
	private final static String DS_FILE = "/common/usr/fesa/binary-repository/ds_configuration.xml";

	private final static String ROOT_TAG = "root";
	private final static String FEC_TAG = "fec";
	private final static String DEPLOY_UNIT_TAG = "deploy-unit";
	private final static String NAME_TAG = "name";

	/**
	 * Returns the info file, created empty if missing, or null if it cannot be created.
	 */
	public static File getOrCreateInfoFile() {
		File file = new File(DS_FILE);
		if (!file.exists()) {
			try {
				// A failure is only logged. The caller then gets null from the existence check
				// below, and no parent folders are created.
				file.createNewFile();
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}
		return file.exists() ? file : null;
	}

	/**
	 * Returns the parsed info file, or null for a null, empty or unreadable file.
	 */
	public static Document getDocument(File file) {
		try {
			// An empty info file fails to parse and gives null, which insertFECconfiguration turns
			// into a fresh root document.
			return XmlUtils.buildDocument(file);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Puts the given configuration of the FEC into the document, replacing the one stored before;
	 * a null document (an empty info file) gets a new one.
	 *
	 * @throws FesaException if no new document can be made
	 */
	public static DSConfigResult insertFECconfiguration(Document doc, String fecName, FECconfigResult fcr) throws FesaException {
		Document document = doc;
		if (document == null) {
			try {
				document = XmlUtils.buildDocument("<" + ROOT_TAG + "/>");
			} catch (Exception e) {
				throw new FesaException(e.getMessage(), e);
			}
		}
		Element root = document.getDocumentElement();
		// Only the first fec element with this name is removed. The new one is appended at the
		// end, so a re-stored FEC moves to the last position.
		Element old = XmlUtils.getFirstChildElement(root, FEC_TAG, fecName);
		if (old != null) {
			root.removeChild(old);
		}

		Element fec = document.createElement(FEC_TAG);
		fec.setAttribute(NAME_TAG, fecName);
		fec.setAttribute("os-image", fcr.getOsImage().getName());
		fec.setAttribute("fesa-version", fcr.getFesaVersion().getFESAversion());
		fec.setAttribute("state", fcr.getState());
		fec.setAttribute("timing-version", fcr.getTimingVersion().getTimingVersion());
		fec.setAttribute("misc", fcr.getMisc().getName());
		fec.setAttribute("misc-value", String.valueOf(fcr.getMisc().isValue()));
		// A null selection stores the FEC with no deploy-unit children.
		if (fcr.getSelectedDeployUnits() != null) {
			// Sorting by name, then version, makes the stored order independent of selection
			// order. Versions compare as strings, so "10" sorts before "9".
			List<DSDeployUnit> units = fcr.getSelectedDeployUnits().stream()
					.sorted(Comparator.comparing(DSDeployUnit::getName).thenComparing(DSDeployUnit::getVersion)).collect(Collectors.toList());
			for (DSDeployUnit unit : units) {
				Element du = document.createElement(DEPLOY_UNIT_TAG);
				du.setAttribute(NAME_TAG, unit.getName());
				du.setAttribute("version", unit.getVersion());
				du.setAttribute("fesa-version", unit.getFesaVersion());
				du.setAttribute("state", unit.getState());
				du.setAttribute("timestamp", unit.getTimestamp());
				fec.appendChild(du);
			}
		}
		root.appendChild(fec);
		LOGGER.info("DS: configuration of FEC {} stored.", fecName);
		return new DSConfigResult(document);
	}
}
