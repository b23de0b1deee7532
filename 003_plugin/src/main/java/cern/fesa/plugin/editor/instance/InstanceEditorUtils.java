/*
 * Reads an XML schema file and collects the allowed timing domain names, which are the enumeration
 * values of the simple type named TimingDomainNamesListType. It returns them as an array. It
 * returns null when the path is null or when parsing fails, so callers must treat null as "no
 * values known".
 */
package cern.fesa.plugin.editor.instance;

import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InstanceEditorUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceEditorUtils.class);

    /**
     * Utility method to retrieve possible timing domain values from the schema definition
     *
     * @param schemaLocation path of the instance schema file
     * @return Array of string containing the possible values, null otherwise
     */
    public static String[] parseTimingDomainValues(String schemaLocation) {
        String[] timingDomainValues = null;
        if (schemaLocation == null) {
            return null;
        }
        try {
            Document d = XmlUtils.buildDocument(new File(schemaLocation));
            // Tag names are matched literally, including the "xsd:" prefix, so a schema that binds
            // the XML Schema namespace to another prefix yields no match.
            NodeList nl = d.getElementsByTagName("xsd:simpleType");
            Element eTimingNames = null;
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                if (e.getAttribute("name").equals("TimingDomainNamesListType")) {
                    eTimingNames = e;
                    break;
                }
            }
            if (eTimingNames == null) {
                // A missing type is raised as a ParserConfigurationException so that it reaches
                // the same catch as parse errors, which leaves the result null rather than an
                // empty array.
                throw new ParserConfigurationException();
            }
            List<String> timingNames = new ArrayList<>();
            // getElementsByTagName searches all descendants of the type element, not only its
            // direct children.
            nl = eTimingNames.getElementsByTagName("xsd:enumeration");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                timingNames.add(e.getAttribute("value"));
            }
            // A type that exists but has no enumerations gives an empty array, not null.
            timingDomainValues = timingNames.toArray(new String[timingNames.size()]);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            LOGGER.warn("Unable to parse timing domain values from xsd instance schema, " + "try to re-synchronize the code");
        }
        return timingDomainValues;
    }
}
