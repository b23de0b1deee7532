/*
 * Clears the "{{}}" empty-string marker from device-instance values of an instantiation file. For
 * each class the instance uses, it reads that class's design file from the Eclipse workspace and
 * collects the fields whose design default is exactly the marker. For each such field, every
 * matching instance "value" that holds the marker is set to empty text. fixLabSpecific is the
 * entry point and returns this result, which is true only if the instance DOM was changed. The two
 * setters only pass their managers on to DocumentFixer.
 */
package cern.fesa.control.validation;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;

import java.util.List;

import org.apache.xerces.dom.ElementImpl;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class checks compatibility issues between files according to the lab-specific rules
 */
public class LabDocumentFixer extends DocumentFixer {
	private static final Logger LOGGER = LoggerFactory.getLogger(LabDocumentFixer.class);
	/**
	 * Marker text that is matched against design defaults and instance values; an instance value
	 * equal to it is replaced with empty text.
	 */
	private String EMPTY_STRING = "{{}}";

	/**
	 * @see cern.fesa.control.validation.DocumentFixer#setVersionManager(cern.fesa.control.version.VersionManager)
	 */
	@Override
	public void setVersionManager(VersionManager versionManager) {
		super.setVersionManager(versionManager);
	}

	/**
	 * @see cern.fesa.control.validation.DocumentFixer#setReleaseManager(cern.fesa.control.release.ReleaseManager)
	 */
	@Override
	public void setReleaseManager(ReleaseManager releaseManager) {
		super.setReleaseManager(releaseManager);
	}

	/**
	 * Fix compatibility issues
	 */
	protected boolean fixLabSpecific(FesaEntity entity) throws FesaException {
		// This is the only lab-specific fix, and its result is passed on unchanged.
		return fixDefaultEmptyStringInInstance(entity);
	}

	/**
	 * Fix empty string ("{{}}") in instance files. A comparison with the default value is not possible in this case.
	 * @param entity Entity to be checked
	 * @throws FesaException
	 */
	protected boolean fixDefaultEmptyStringInInstance(FesaEntity entity) throws FesaException {
		boolean modified = false;
		// Any entity other than an InstantiationClass returns false without being touched.
		if (entity instanceof InstantiationClass) {
			InstantiationClass ic = (InstantiationClass) entity;
			List<String> classNames = ic.getClassNames();
			for (String n : classNames) {
				IWorkspace workspace = null;
				try {
					// If getting the workspace throws, only the message is logged, and the null
					// workspace sends this class name to the warning branch below.
					workspace = ResourcesPlugin.getWorkspace();
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
				}
				if (workspace != null) {
					IWorkspaceRoot workspaceRoot = workspace.getRoot();
					IProject project = workspaceRoot.getProject(n);
					// The project is named after the class, and the design file is expected at
					// SRC_FOLDER/<class name><DESIGN_EXTENSION> inside it.
					String fileName = project.getName() + LabConstants.DESIGN_EXTENSION;
					IFile file = project.getFolder(LabConstants.SRC_FOLDER).getFile(fileName);
					FesaDocument fesaDocument = new FesaDocument(file.getLocationURI());
					if (fesaDocument != null) {
						// The cast expects the file to read as a DesignClass; a failure here is
						// not caught in this method and propagates to the caller.
						DesignClass cl = (DesignClass) fesaDocument.read();
						String className = cl.getName();
						List<Element> fields = cl.getFieldElements();
						for (Element e : fields) {
							// Checking field names in design

							if (e instanceof ElementImpl) {
								String fieldName = e.getAttribute("name");
								// Starts empty, so a field without a "default" child is skipped
								// below; if several "default" children exist, the last one's text
								// wins.
								String defaultValue = "";

								// Checking default values in design
								if (e.hasChildNodes()) {
									NodeList nl = e.getChildNodes();
									for (int i = 0; i < nl.getLength(); i++) {
										Node node = nl.item(i);

										if (node instanceof ElementImpl) {
											if (node.getNodeName().equals("default")) {
												defaultValue = node.getTextContent();
											}
										}
									}
								}

								// Checking default values of fields in instance
								if (defaultValue != null && !defaultValue.isEmpty()) {
									// Only a default of exactly "{{}}" triggers the instance scan;
									// other defaults are never compared with instance values.
									if (defaultValue.equals(EMPTY_STRING)) {

										// Looks up the instances by the name read from the design
										// file, not by the project name n.
										List<Element> diElements = ic.getDeviceInstanceElements(className);
										for (Element csa : diElements) {
											if (csa instanceof ElementImpl) {
												if (csa.hasChildNodes()) {
													NodeList ch = csa.getChildNodes();
													for (int j = 0; j < ch.getLength(); j++) {

														// Path walked: device-instance element, then its
														// child elements, then grandchildren named like the
														// design field, then their "value" children.
														Node ch1 = ch.item(j);
														// Checking field values
														if (ch1 instanceof ElementImpl) {
															if (ch1.hasChildNodes()) {
																NodeList chv = ch1.getChildNodes();
																for (int k = 0; k < chv.getLength(); k++) {
																	// Checking if
																	// instance
																	// parameter is
																	// also in
																	// design
																	// parameters
																	Node v = chv.item(k);
																	if (v instanceof ElementImpl) {
																		if (v.getNodeName().equals(fieldName)) {
																			if (v.hasChildNodes()) {
																				// Compare
																				// default
																				// values
																				NodeList vNodes = v.getChildNodes();
																				for (int l = 0; l < vNodes.getLength(); l++) {
																					Node value = vNodes.item(l);
																					// The match is by node name only, so any node named
																					// "value" is checked.
																					if (value.getNodeName().equals("value")) {
                                                                                        // Only the marker "{{}}" itself is cleared.
                                                                                        if (value.getTextContent().equals(EMPTY_STRING)) {
                                                                                            LOGGER.info("Specific promotion: adjusting entries in instance file for empty strings ({{}})");
																							// For example, <value>{{}}</value> becomes
																							// <value></value>. A second run finds no marker
																							// there and leaves modified false.
																							value.setTextContent("");
																							modified = true;
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				} else {
					// Logged once for each class name when no workspace is available; nothing is
					// changed for that class.
					LOGGER.warn("Could not fix empty default values, workspace not detected.");
				}
			}
		}

		// True if at least one value was cleared across all classes.
		return modified;
	}
}
