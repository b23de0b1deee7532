/*
 * Adapts two helper objects to the stream interface. Serializing builds the whole XML text in
 * memory with XmlSerializerHelper, formats it and writes it as UTF-8 bytes. Deserializing reads
 * the entire stream into one string, parses it into a DOM document and hands that to
 * XmlDeserializerHelper. Checked parsing and I/O failures are rethrown as RuntimeException.
 */
package cern.fesa.model.instance.serialize;

import cern.fesa.model.instance.InstantiationUnit;
import cern.fesa.model.instance.serialize.util.DeviceAttribute;
import cern.fesa.model.instance.serialize.util.XmlSerializerUtils;
import cern.fesa.model.xml.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class serializes FESA instantiation units to and from XML format
 * 
 *
 */
public class XmlSerializer implements StreamSerializer {

    private XmlSerializerHelper serializer;
    private XmlDeserializerHelper deserializer;
    
    /**
     * Device attributes are written in the enum's declaration order, and the schema location is
     * null.
     */
    public XmlSerializer() {
        this(DeviceAttribute.values(), null);
    }

    public XmlSerializer(String schemaLocation) {
        this(DeviceAttribute.values(), schemaLocation);
    }

    public XmlSerializer(DeviceAttribute[] deviceDefaultAttributesOrder) {
        this(deviceDefaultAttributesOrder, null);
    }
    
    public XmlSerializer(DeviceAttribute[] deviceDefaultAttributesOrder, String schemaLocation) {
        this.deserializer = new XmlDeserializerHelper();
        this.serializer = new XmlSerializerHelper(deviceDefaultAttributesOrder, schemaLocation);
    }

    /**
     * Serializes an instantiation unit object to an xml string format
     * @param stream
     * @param instance
     */
    @Override
    public void serialize(OutputStream stream, InstantiationUnit instance) {
        StringBuilder sb = new StringBuilder();
        // The document is fully assembled before any byte is written, so an exception thrown by
        // the helper leaves the stream untouched.
        serializer.serializeInstance(sb, instance);
        try {
			// Encoded in UTF-8, the encoding the prolog declares.
			stream.write(XmlSerializerUtils.formatXml(sb.toString()).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// The stream is neither flushed nor closed here, so the caller keeps ownership of it.
			throw new RuntimeException("Error writing serialized object", e);
		}
    }

    /**
     * Deserialize an XML string format to an instantiation unit object
     * @param stream
     * @return
     */
    @Override
    public InstantiationUnit deserialize(InputStream stream) {
    	final Scanner sc = new Scanner(stream, StandardCharsets.UTF_8);
    	// The \A delimiter matches only the start of input, so the first token is the whole
    	// stream; an empty stream has no token, hence the empty-string fallback.
    	sc.useDelimiter("\\A");
    	final String xmlString = sc.hasNext() ? sc.next() : "";
    	// Closing the Scanner also closes the caller's input stream.
    	sc.close();
    	try {
    		return deserializer.deserialize(XmlUtils.buildDocument(xmlString));
    	} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new RuntimeException("Unable to build XML document from stream", e);
    	}
    }

    
}
