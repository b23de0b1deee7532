/*
 * Reads lists of OS images, FESA versions, timing library versions and miscellaneous items from
 * one fixed XML file. Each public reader follows the same path: getOrCreateInfoFile finds the file
 * and creates an empty one if it is absent, getDocument parses it, and an XPath query selects
 * every child element of one section under the root. Each child that has attributes then becomes
 * one helper object. No state is kept between calls, so every reader re-reads and re-parses the
 * file. Failures are logged and yield an empty list instead of an exception.
 */
package cern.fesa.control.deploymentSystem;

import cern.fesa.control.deploymentSystem.helpers.FESAversions;
import cern.fesa.control.deploymentSystem.helpers.Misc;
import cern.fesa.control.deploymentSystem.helpers.OSImage;
import cern.fesa.control.deploymentSystem.helpers.TimingVersions;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class FECConfigurationXMLAPI {

	private static final Logger LOGGER = LoggerFactory.getLogger(FECConfigurationXMLAPI.class);

	/*
	 * 
	 * DATA FIELDS
	 */
	private final static String DB_FILE = "/common/usr/fesa/binary-repository/fec_configuration_base.xml";
	
	/**
	 * These are attribute names read from each selected element, not element names.
	 */
	private final static String NAME_TAG = "name";
	private final static String DESCRIPTION_TAG = "description";
	private final static String STATE_PRO_TAG = "state_pro";
	private final static String STATE_DEV_TAG = "state_dev";
	private final static String LINK_NAME_TAG = "link_name";
	private final static String SCRIPT_TAG = "script";
	private final static String SCRIPT_PRO_TAG = "scriptPro";
	private final static String SCRIPT_DEV_TAG = "scriptDev";
	
	private final static String ROOT = "//root";
	private final static String OS_IMAGES_TAG = "os-images";
	private final static String FESA_VERSIONS_TAG = "FESAversions";
	private final static String TIMING_VERSIONS_TAG = "timing-versions";
	private final static String SAFTLIB_TAG = "SAFTlib";
	private final static String DRIVERS_TAG = "drivers";
	private final static String MISC_TAG = "misc";

	public FECConfigurationXMLAPI() {
	}

	/*
	 * 
	 * METHODS
	 */
	public static File getOrCreateInfoFile() {
		
		File file = new File(DB_FILE);
		// Failures of createNewFile, for example a missing directory or no write permission, are
		// only logged.
		if (!file.exists()){
			try {
				file.createNewFile();
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}
	
		// Checked again because creation may have failed; null then tells callers that no file
		// exists.
		if (file.exists())	return file;
		else return null;
	}
	
	/**
	 * Any exception from parsing is logged and turned into null, which every reader below treats
	 * as an empty result.
	 */
	public static Document getDocument(File file) {
		try {
			return XmlUtils.buildDocument(file);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * get all OS Images
	 */
	public static List<OSImage> getOSImages(){
		
		List<OSImage> osImages = new ArrayList<OSImage>();
			
			File dbFile = getOrCreateInfoFile();
			Document document = getDocument(dbFile);
			if (document == null) {
				return osImages;
			}

			Element parent = document.getDocumentElement();
		    try {

				// selectNodeList is the only call in this block that declares
				// TransformerException, and it runs before anything is added, so the catch below
				// returns an empty list.
				NodeList nl = XPathAPI.selectNodeList(parent, ROOT + File.separator + OS_IMAGES_TAG + File.separator + "*");
				
				for (int i = 0; i < nl.getLength(); i++) {

					// Children without attributes are skipped. Any child with attributes must
					// carry name, link_name, script and description, since getNamedItem returns
					// null for an absent attribute and getNodeValue is called on the result
					// directly.
					if(nl.item(i).hasAttributes()){
						NamedNodeMap nm = nl.item(i).getAttributes();

						OSImage osImage = new OSImage(
								nm.getNamedItem(NAME_TAG).getNodeValue(),
								nm.getNamedItem(LINK_NAME_TAG).getNodeValue(),
								nm.getNamedItem(SCRIPT_TAG).getNodeValue(),
								nm.getNamedItem(DESCRIPTION_TAG).getNodeValue());
						
						osImages.add(osImage);
					}
				}

			} catch (TransformerException e) {
				LOGGER.error(e.getMessage());
			}

		
		return osImages;
	}

	
	
	/**
	 * get FESA versions
	 */
	public static List<FESAversions> getFESAVersions(){
		
		List<FESAversions> fesaVersions = new ArrayList<FESAversions>();
			
			File dbFile = getOrCreateInfoFile();
			Document document = getDocument(dbFile);
			if (document == null) {
				return fesaVersions;
			}

			Element parent = document.getDocumentElement();
		    try
			{
				NodeList nl = XPathAPI.selectNodeList(parent, ROOT + File.separator + FESA_VERSIONS_TAG + File.separator + "*");
				
				for (int i = 0; i < nl.getLength(); i++)
				{

					if(nl.item(i).hasAttributes())
					{
						NamedNodeMap nm = nl.item(i).getAttributes();
						
						if(nm != null && nm.getLength() > 0 )
						{
							// Arguments follow the constructor order name, link_name, scriptPro,
							// scriptDev, state_pro, state_dev, description, so all seven
							// attributes must be present.
							FESAversions fv = new FESAversions(	nm.getNamedItem(NAME_TAG).getNodeValue(),
									nm.getNamedItem(LINK_NAME_TAG).getNodeValue(),
									nm.getNamedItem(SCRIPT_PRO_TAG).getNodeValue(),
									nm.getNamedItem(SCRIPT_DEV_TAG).getNodeValue(),
									nm.getNamedItem(STATE_PRO_TAG).getNodeValue(),
									nm.getNamedItem(STATE_DEV_TAG).getNodeValue(),
									nm.getNamedItem(DESCRIPTION_TAG).getNodeValue()
									);
							fesaVersions.add(fv);
						}
						
					}

				}

			} catch (TransformerException e)
			{
				LOGGER.error(e.getMessage());
			}
				
		return fesaVersions;
	}
	
	/**
	 * get Timing versions
	 */
	public static List<TimingVersions> getTimingVersions(){
		
		List<TimingVersions> timingVersions = new ArrayList<TimingVersions>();
			
			File dbFile = getOrCreateInfoFile();
			Document document = getDocument(dbFile);
			if (document == null) {
				return timingVersions;
			}
			
			Element parent = document.getDocumentElement();
		    try
			{
				// One level deeper than the other readers: only children of SAFTlib inside
				// timing-versions are read.
				NodeList nl = XPathAPI.selectNodeList(parent, ROOT + File.separator + TIMING_VERSIONS_TAG + File.separator + SAFTLIB_TAG + File.separator + "*");
				
				for (int i = 0; i < nl.getLength(); i++) {

					if(nl.item(i).hasAttributes()){
						NamedNodeMap nm = nl.item(i).getAttributes();

						TimingVersions tv = new TimingVersions(nm.getNamedItem(NAME_TAG).getNodeValue(),
								nm.getNamedItem(LINK_NAME_TAG).getNodeValue(),
								nm.getNamedItem(SCRIPT_TAG).getNodeValue(),
								nm.getNamedItem(DESCRIPTION_TAG).getNodeValue());
						
						timingVersions.add(tv);
					}
				}

			} catch (TransformerException e)
			{
				LOGGER.error(e.getMessage());
			}
		
		return timingVersions;
	}
	
	
	/**
	 * get miscellaneous items
	 */
	public static List<Misc> getMiscItems(){
		
		List<Misc> miscItems = new ArrayList<Misc>();
			
			File dbFile = getOrCreateInfoFile();
			Document document = getDocument(dbFile);
			if (document == null) {
				return miscItems;
			}
			
			Element parent = document.getDocumentElement();
		    try
			{
				NodeList nl = XPathAPI.selectNodeList(parent, ROOT + File.separator + MISC_TAG + File.separator + "*");
				
				for (int i = 0; i < nl.getLength(); i++) {

					if(nl.item(i).hasAttributes()){
						NamedNodeMap nm = nl.item(i).getAttributes();

						// The second argument is fixed to false, and link_name is read for both
						// the third and the fifth arguments. A misc element therefore needs only
						// name, link_name and script; its description attribute is not read.
						Misc mi = new Misc(	nm.getNamedItem(NAME_TAG).getNodeValue(),
								false,
								nm.getNamedItem(LINK_NAME_TAG).getNodeValue(),
								nm.getNamedItem(SCRIPT_TAG).getNodeValue(),
								nm.getNamedItem(LINK_NAME_TAG).getNodeValue());
						
						miscItems.add(mi);
					}
				}

			} catch (TransformerException e)
			{
				LOGGER.error(e.getMessage());
			}
		
		return miscItems;
	}
}
