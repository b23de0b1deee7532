/*
 * Serializes the entity's whole XML document to a string and reports an ERROR for each of the
 * escaped sequences &gt;, &lt; and &quot; that appears in it. The check applies to any entity
 * type, and fix returns false.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Reports invalid character sequences in the XML document, such as sub strings
 * like "&lt;AT&gt;", as errors.
 * 
 */
public class LabInvalidCharactersRule implements ValidationRule
{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LabInvalidCharactersRule.class);
	
	
	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try
		{
			Document d = entity.getXmlDocument();
			String xml = XmlUtils.nodeToString(d);
			
			// Each sequence adds at most one error however often it occurs, and the errors carry
			// no position or XPath.
			if (xml.contains("&gt;"))
			{
				errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, "XML document may not contain character sequences such as &gt; ."));
			}
			
			if (xml.contains("&lt;"))
			{
				errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, "XML document may not contain character sequences such as &lt; ."));
			}
			
			if (xml.contains("&quot;"))
			{
				errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, "XML document may not contain character sequences such as &quot; ."));
			}
			
		}
		catch (Exception e)
		{
			// On failure only the message is logged, and the errors found before it are returned.
			LOGGER.error("Could not apply invalid character rule: " + e.getMessage());
		}
		
		return errors;
	}
	
	@Override
	public boolean fix(File projectPath, FesaEntity entity)
	{
		// no fix needed
		return false;
	}
	
}
