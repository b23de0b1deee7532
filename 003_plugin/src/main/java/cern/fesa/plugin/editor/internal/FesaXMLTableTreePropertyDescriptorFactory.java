/*
 * Builds property-sheet descriptors for nodes in the XML editor. Fields that reference keys, the
 * design class, device configuration, timing items, class constants or fixed schema values get a
 * dropdown of computed choices; every other field falls back to the inherited editor. Attr nodes
 * that are not AttrImpl are resolved against an instance file. The FEC directory under
 * testDirectory is searched and the first instance file found is opened as a structured model. The
 * element at the clicked node's device-instance position is then located, and its content-model
 * declaration feeds createPropertyDescriptorHelper. setTestDirectory should be called before that
 * lookup, because the search path is built from it.
 */
package cern.fesa.plugin.editor.internal;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.PluginUtils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegionList;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNamedNodeMap;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.document.AttrImpl;
import org.eclipse.wst.xml.core.internal.document.CMNodeUtil;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;
import org.eclipse.wst.xml.ui.internal.properties.EnumeratedStringPropertyDescriptor;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreePropertyDescriptorFactory;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDConstraint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Factory for creating {@link IPropertyDescriptor} business objects for the Fesa editor.
 *
 */
public class FesaXMLTableTreePropertyDescriptorFactory extends XMLTableTreePropertyDescriptorFactory {

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FesaXMLTableTreePropertyDescriptorFactory.class);
    /**
     * Tag name of the element whose text names the FEC directory.
     */
    private final String FEC_NAME_TAG = "fec-name";
    /**
     * Root directory searched for instance files; while it is unset, string concatenation in
     * matchObjectToContent builds a path starting with "null".
     */
    private String testDirectory;

    public void setTestDirectory(String dir) {
        testDirectory = dir;
    }

    /**
     * The choice tests run in a fixed order and the first match wins, so a key reference takes
     * precedence over a class reference and so on down the chain.
     */
    @Override
    protected IPropertyDescriptor createPropertyDescriptorHelper(String property, Element element, CMNode node) {
        Collection<String> values = null;
        try {
            String elemNodeName = element.getTagName();
            if (FesaAutocompleteHelper.isKeyReference(elemNodeName, property)) {
                // Key reference field
                values = FesaAutocompleteHelper.getPossibleRefValues(element);
            } else if (FesaAutocompleteHelper.isClassReference(element)) {
                // References the design.xml that is edited
                values = FesaAutocompleteHelper.getPossibleDesignClassHeaderValues(element);
            } else if (FesaAutocompleteHelper.isDeviceConfiguration(element)) {
                // Field references an item defined in the design.xml that is edited
                values = FesaAutocompleteHelper.getPossibleDeviceConfigurationValues(element);
            } else if (FesaAutocompleteHelper.isTimingField(element)) {
                // Field references a timing item
                values = FesaAutocompleteHelper.getPossibleTimingFieldValues(element);
            } else if (FesaAutocompleteHelper.isConstantValueReference(element, property)) {
                // Field contains reference to defined constant
                Document xmlDoc = element.getOwnerDocument();
                // The owning document is wrapped as a FESA entity and cast to DesignClass so the
                // constants it defines can be listed.
                values = FesaAutocompleteHelper.getAssociatedClassConstantNames((DesignClass) FesaEntityFactory.newFesaEntity(xmlDoc));
            } else if (node instanceof XSDImpl.XSDAttributeUseAdapter) {
                //Allow autocomplete for attributes with a fixed value
                XSDImpl.XSDAttributeUseAdapter adapter = (XSDImpl.XSDAttributeUseAdapter)node;
                // The adapter's target is the underlying XSD model object; only attribute uses
                // carry the constraint checked below.
                Notifier notifier = adapter.getTarget();
                if (notifier instanceof XSDAttributeUse) {
                    XSDAttributeUse att = (XSDAttributeUse) notifier;
                    // A fixed attribute gets a one-entry dropdown holding its fixed lexical value,
                    // e.g. fixed="true" offers just true; other constraints leave values null.
                    if (att.getConstraint() == XSDConstraint.FIXED_LITERAL) {
                        values = Collections.singletonList(att.getLexicalValue());
                    }
                }
            }
        } catch (FesaException e) {
            // A failed lookup is only logged, and the method still returns a descriptor, falling
            // back to the inherited one when no choices were collected.
            LOGGER.error(e.getMessage());
        }
        // An empty list is treated like no list, so a dropdown with no entries is never offered.
        if (values != null && !values.isEmpty()) {
            // Force edit choices to normal dropdown menu
            return new EnumeratedStringPropertyDescriptor(property, property, values.toArray(new String[values.size()]));
        } else {
            // Keep default behavior
            return super.createPropertyDescriptorHelper(property, element, node);
        }

    }

    /**
     * AttrImpl and ElementImpl objects go straight to the inherited factory; other Attr nodes are
     * looked up in an instance file, and anything else also uses the inherited factory.
     */
    @Override
    public IPropertyDescriptor createPropertyDescriptor(Object object) {
        if (object instanceof AttrImpl || object instanceof ElementImpl) {
            return super.createPropertyDescriptor(object);
        } else {
            if (object instanceof ElementImpl) {
                Element element = (ElementImpl) object;
                String elemNodeName = element.getNodeName();
                return matchObjectToContent(element.getOwnerDocument(), element.getParentNode(), elemNodeName, "");
            } else if (object instanceof Attr) {
                Attr attr = (Attr) object;
                String attributeName = attr.getNodeName();
                String elemNodeName = attr.getOwnerElement().getNodeName();
                // For an attribute, the owner element is the node whose xpath is computed, and
                // both names are passed so the result describes that attribute.
                return matchObjectToContent(attr.getOwnerDocument(), attr.getOwnerElement(), elemNodeName, attributeName);
            } else {
                return super.createPropertyDescriptor(object);
            }
        }
    }
    /**
     *
     * Tries to match the abstract object that is clicked on with it's associated XML content
     * @param doc the document in which the object can be found
     * @param node that was clicked on
     * @param elementName name of the FESA element that was clicked on
     * @param attributeName name of the FESA attribute that was clicked on
     * @return property descriptor
     */
    protected IPropertyDescriptor matchObjectToContent(Document doc, Node node, String elementName, String attributeName) {
        // Returns null when no instance file, matching region, node or attribute declaration is
        // found, and on any exception, which is only logged.
        try {
            FesaEntity entity = FesaEntityFactory.newFesaEntity(doc);
            Document document = entity.getXmlDocument();
            // Need to find the device-instance number of the object that is clicked on
            String xpath = XmlUtils.xPathFromNode(node);
            //Try to find the instance file
            String fecDir = testDirectory + File.separator;
            // The FEC subdirectory is appended only when exactly one fec-name element exists; with
            // none or several, testDirectory itself is searched.
            NodeList list = document.getElementsByTagName(FEC_NAME_TAG);
            if (list.getLength() == 1) {
                fecDir += list.item(0).getTextContent();
            }
            List<File> instanceFiles = PluginUtils.findInstanceFiles(new File(fecDir));
            // When several instance files exist, only the first in the returned list is used and
            // the rest are ignored.
            if (instanceFiles!=null && instanceFiles.size() >0) {
                //Taking first file!
                File selectedInstance = instanceFiles.get(0);
                FesaDocument fesaDoc = new FesaDocument(selectedInstance);
                // The file must be connected to the provider before getDocument returns its
                // content.
                IDocumentProvider provider = new TextFileDocumentProvider();
                provider.connect(PluginUtils.convertFesaDocumentToIFile(fesaDoc));
                IDocument iDocument = provider.getDocument(PluginUtils.convertFesaDocumentToIFile(fesaDoc));
                IStructuredModel model = null;

                if (iDocument instanceof IStructuredDocument) {
                    // The model for editing gives access to the document regions and to DOM nodes
                    // by offset; recording opens here with this factory as requester and closes
                    // after the region scan.
                    model = StructuredModelManager.getModelManager().getModelForEdit((IStructuredDocument) iDocument);
                    model.beginRecording(this);
                }
                // Stays 0 when the xpath has no device-instance step, which targets an element
                // appearing before any device-instance start tag.
                int nodeIndex = 0;
                String delims = "/";
                // The xpath is split into its steps. For "/a/device-instance[2]/b" this gives
                // nodeIndex 2.
                String[] tokens = xpath.split(delims);
                for (int i = 0; i < tokens.length; i++) {
                    String sub = tokens[i];
                    if (sub.contains("device-instance")) {
                        // Takes the number between the brackets, e.g. "device-instance[3]" gives
                        // 3; only the first such step is used.
                        nodeIndex = Integer.valueOf(sub.substring(sub.indexOf("[") + 1, sub.indexOf("]")));
                        break;
                    }
                }
                // An offset of 0 doubles as "not found", so an element starting at the very
                // beginning of the file cannot be matched.
                int offset = 0;
                int deviceInstanceIndex = 0;

                IStructuredDocumentRegion[] documentRegions = model.getStructuredDocument().getStructuredDocumentRegions();
                // Walks the regions in document order, counting device-instance start tags;
                // regions containing "/device-instance", such as end tags, are not counted. With
                // nodeIndex 2, elements before and inside the first device-instance are skipped,
                // and the first one named elementName after the second start tag is taken.
                for (int i = 0; i < documentRegions.length; i++) {
                    IStructuredDocumentRegion region = documentRegions[i];

                    // The name test comes first, so a region named elementName is never counted as
                    // a device-instance even if its text contains that word.
                    if (getRegionName(model, region).equals(elementName)) {
                        if (deviceInstanceIndex == nodeIndex) {
                            offset = region.getStart();
                            break;
                        }
                    } else if (region.getText().contains("device-instance")&&
                            !region.getText().contains("/device-instance")) {
                        deviceInstanceIndex++;
                    }
                }
                if (model != null) {
                    model.endRecording(this);
                }

                if (offset > 0) {
                    // The offset is mapped back to the DOM node starting there, which is accepted
                    // only if its name equals elementName.
                    IDOMNode idomnode = (IDOMNode) model.getIndexedRegion(offset);
                    if (idomnode.getNodeName().equals(elementName)) {
                        CMElementDeclaration elemDecl = CMNodeUtil.getElementDeclaration((Element) idomnode);
                        // Check if we want for the attribute
                        if (!attributeName.isEmpty()) {
                            // For an attribute, the element's declared attributes are searched by
                            // name; if none matches, the result is null.
                            CMNamedNodeMap attr = elemDecl.getAttributes();
                            for (int i = 0; i < attr.getLength(); i++) {
                                CMNode object = attr.item(i);
                                if (object.getNodeName().equals(attributeName)) {
                                    return createPropertyDescriptorHelper(attributeName, (Element) idomnode, object);
                                }
                            }
                            return null;
                        } else {
                            // For the element itself, its content declaration is passed under the
                            // element declaration's name.
                            CMNode object = elemDecl.getContent();
                            return createPropertyDescriptorHelper(elemDecl.getNodeName(), (Element) idomnode, object);
                        }
                    }
                    return null;
                }
                // Reached when no region matched, leaving offset at 0.
                LOGGER.trace("Offset for element location could not be determined.");
            } else {
                LOGGER.trace("No instance documents could be found in " + fecDir);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return null;
    }
    /**
    *
    * This allows us to parse the current region and determine it's XML tag name
    * @param model the structured model holding the region
    * @param sdRegion the region to inspect
    * @return the trimmed tag name, or an empty string if none is found
    */
   protected String getRegionName(IStructuredModel model, IStructuredDocumentRegion sdRegion) {
       // Returns the trimmed text of the first XML_TAG_NAME sub-region, or an empty string for
       // regions without one, such as plain text content.
       String nameStr = "";
       ITextRegionList regions = sdRegion.getRegions();
       for (int i = 0; i < regions.size(); i++) {
           ITextRegion textRegion = regions.get(i);
           if (textRegion.getType() == "XML_TAG_NAME") {
               // The document region converts the sub-region's relative position into absolute
               // offsets within the full document text.
               nameStr = model.getStructuredDocument().getText().substring(sdRegion.getStartOffset(textRegion), sdRegion.getTextEndOffset(textRegion));
               break;
           }
       }
       return nameStr.trim();
   }
}
