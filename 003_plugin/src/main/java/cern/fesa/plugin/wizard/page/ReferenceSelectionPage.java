package cern.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClass.PropertyCategory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.editor.internal.FesaAutocompleteHelper;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.PropertyInsertionWizard;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.transform.TransformerException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.FilteredList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Page for adding a new value-item in FESA editor and for moving through the wizard
 * 
 */
public class ReferenceSelectionPage extends AbstractInsertionPage implements Listener {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceSelectionPage.class);

	private final DesignClass design;
	
	private final Element property;

	private Text filter;

	private Button alphaSort;

	private Button designSort;

	private FilteredList references;
	
	private PropertyCategory propertyCategory;
	
	private boolean multiplexedOrCycleBound;

	/**
	 * Kept in insertion order because the design-order comparator ranks names by their position
	 * here.
	 */
	private Element[] originalReferencesList; // Unsorted references list to keep insertion order.

	/**
	 * Constructor
	 * 
	 * @param property the selected property in the FESA design editor
	 */
	public ReferenceSelectionPage(Element property) {
		// A missing "multiplexed" attribute reads as "", which Boolean.valueOf turns into false.
		this(null, property, PropertyCategory.getValue(property.getNodeName()), Boolean.valueOf(property.getAttribute("multiplexed")));
	}

	/**
	 * Constructor.
	 * 
	 * @param design the design class this property will be inserted for
	 */
	public ReferenceSelectionPage(DesignClass design) {
		// With no element, a temporary property is built from the first page's choices each time
		// the list is filled.
		this(design, null, null, false);
	}

	private ReferenceSelectionPage(DesignClass design, Element property, PropertyCategory propertyCategory, boolean multiplexedOrCycleBound) {
		super(Messages.get(Message.SELECT_REFERENCES_TITLE));
		setTitle(Messages.get(Message.SELECT_REFERENCES_TITLE));
		setDescription(Messages.get(Message.SELECT_REFERENCES_DESCRIPTION));
		setPropertyCategory(propertyCategory);
		setMultiplexedOrCycleBound(multiplexedOrCycleBound);
		
		this.design = design;
		this.property = property;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		// Filter used to search suggestions
		filter = new Text(container, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		filter.setLayoutData(dataLayout);
		filter.addListener(SWT.Modify, this);

		// List for fields to reference
		references = new FilteredList(container, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL, new FieldLabelProvider(), true, false, true);
		dataLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
		references.setLayoutData(dataLayout);

		alphaSort = new Button(container, SWT.RADIO);
		alphaSort.setText(Messages.get(Message.ALPHABETICAL_SORT_LABEL));
		alphaSort.setSelection(true);
		dataLayout = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		alphaSort.setLayoutData(dataLayout);
		alphaSort.addListener(SWT.Selection, this);

		designSort = new Button(container, SWT.RADIO);
		designSort.setText(Messages.get(Message.DESIGN_SORT_LABEL));
		// Shares the layout data object with alphaSort, so both radios are laid out alike.
		designSort.setLayoutData(dataLayout);
		designSort.addListener(SWT.Selection, this);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Refresh the list every time the page is shown
			originalReferencesList = listPossibleReferences();
			references.setElements(originalReferencesList);
		}
		super.setVisible(visible);
	}

	/**
	 * @return list of DataFieldRef's associated with selected elements
	 */
	public List<Element> getFieldsToReference() {
		Object[] rawSelection = references.getSelection();
		List<Element> selection = new ArrayList<>(rawSelection.length);
		for (Object item : rawSelection) {
			selection.add((Element) item);
		}
		return selection;
	}

	@Override
	public void handleEvent(Event event) {
		if (event.widget instanceof Text) {
			references.setFilter(filter.getText());
		} else if (event.widget instanceof Button) {
			final Button button = (Button) event.widget;
			if (button == designSort && button.getSelection()) {
				// Builds the order from the "name" attribute. The comparator therefore matches
				// list entries by name, and duplicate names share one rank.
				final List<Object> values = new ArrayList<>(originalReferencesList.length);
				for (final Element element : originalReferencesList) {
					values.add(element.getAttribute("name"));
				}
				references.setComparator(new KeepOriginalOrderComparator(values));
			} else if (button == alphaSort && button.getSelection()) {
				references.setComparator(new DefaultComparator());
			}
			// Resetting the elements makes the new comparator take effect.
			references.setElements(originalReferencesList);
		}
	}

	/**
	 * Finds candidates by briefly inserting a stub value-item with a data-field-ref into the
	 * property, so autocomplete sees a real context. The stub, and a temporary property, are then
	 * removed from the document.
	 */
	private Element[] listPossibleReferences() {
		Element insertionElement = property;
		Element[] possibleRefs = new Element[] {};
		if (property == null) {
			try {
				insertionElement = createPropertyStub();
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
				// If the temporary property cannot be built, the result is an empty list and the
				// document is left unchanged.
				return possibleRefs;
			}
		}

		if (insertionElement != null) {
			Document doc = insertionElement.getOwnerDocument();

			// Create new stub value-item and data-field-ref.
			Element viStub = doc.createElement("value-item");
			Element refElem = doc.createElement("data-field-ref");
			viStub.appendChild(refElem);

			// Insert stub element to property then get all the possible references for autocomplete
			insertionElement.appendChild(viStub);
			try {
				List<Element> elems = FesaAutocompleteHelper.getPossibleRefElements(refElem);
			
				// Only setting properties are filtered. A field is kept only when its
				// "multiplexed" attribute reads exactly "true" or "false" to match the flag, so a
				// field without the attribute never passes.
				if(DesignClass.PropertyCategory.SETTING.equals(propertyCategory)) {
					elems = elems.stream()
					.filter(x -> x.getAttribute("multiplexed").equals(String.valueOf(multiplexedOrCycleBound)))
					.collect(Collectors.toList());
				}
				possibleRefs = elems.toArray(new Element[elems.size()]);
			} catch (FesaException e) {
				// On a lookup failure the error is shown, the list stays empty and the stubs are
				// still removed.
				setErrorMessage(e.getMessage());
			}

			// Remove the stub element from property, remove property if it was a stub
			XmlUtils.removeNode(viStub);
			if (property == null) {
				XmlUtils.removeNode(insertionElement);
			}
		}

		return possibleRefs;
	}

	private Element createPropertyStub() throws TransformerException {
		final PropertyInsertionWizard wizard = (PropertyInsertionWizard) getWizard();
		final PropertyInsertionAction action = wizard.getAction();
		final PropertyInsertionPage propertyPage = (PropertyInsertionPage) wizard.getPage(Messages.get(Message.INSERT_PROPERTY_TITLE));
		// Looks up the first page by its title, which must match the one given in
		// PropertyInsertionPage's constructor.
		return action.createProperty(design.getXmlDocument(), propertyPage.isGlobalDevice(), propertyPage.getPropertyType());
	}

	@Override
	protected Text[] getTexts() {
		// Returns null because this page has no name fields for the base validation.
		return null;
	}

	/**
	 * Sets the property category to be selected e.g. SETTING, MONITORING etc.
	 * @param propertyCategory
	 */
	public void setPropertyCategory(PropertyCategory propertyCategory) {
		this.propertyCategory = propertyCategory;
	}
	
	/**
	 * @return whether the new value item belongs to a multiplexed or cycle bound property.
	 */
	public boolean isMultiplexedOrCycleBound() {
		return multiplexedOrCycleBound;
	}

	/**
	 * Set the property to be cycle bound or multiplexed
	 * @param multiplexedOrCycleBound
	 */
	public void setMultiplexedOrCycleBound(boolean multiplexedOrCycleBound) {
		this.multiplexedOrCycleBound = multiplexedOrCycleBound;
	}

	/**
	 * Update the originalReferenceElements and the displayed list.
	 */
	public void updateOriginalReferenceElements() {
		originalReferencesList = listPossibleReferences();
		references.setElements(originalReferencesList);
	}
}
