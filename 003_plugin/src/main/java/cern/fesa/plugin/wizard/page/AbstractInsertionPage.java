package cern.fesa.plugin.wizard.page;

import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;

import java.util.Set;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Base of the pages that name the elements a wizard inserts into a design. Each name field carries
 * its rules as data: "NAME_LABEL" (its label), "NAME_MAX_LENGTH" (Integer), "NAME_REGEX", "NAME_EXISTING"
 * (the names already taken) and "NAME_ERROR" (the message for an empty name). The page is complete
 * when every enabled name field keeps its rules; disabled fields are not the user's input and are
 * not checked.
 */
public abstract class AbstractInsertionPage extends WizardPage implements Listener {

	/**
	 * Creates the page with the given name.
	 */
	protected AbstractInsertionPage(String pageName) {
		super(pageName);
	}

	/**
	 * Returns the name fields of the page, or null if it has none.
	 */
	protected abstract Text[] getTexts();

	/**
	 * Checks the name fields again whenever one of the page's controls changes.
	 */
	@Override
	public void handleEvent(Event event) {
		// Any event this listener is registered for rechecks every field, not only the sender.
		checkPageComplete();
	}

	/**
	 * Shows the first broken rule of the enabled name fields, in their order, and completes the page
	 * only if there is none.
	 */
	@SuppressWarnings("unchecked")
	protected void checkPageComplete() {
		String error = null;
		Text[] texts = getTexts();
		if (texts != null) {
			// Stops at the first error, so a later field's error shows only once the earlier
			// fields are fixed.
			for (int i = 0; i < texts.length && error == null; i++) {
				Text text = texts[i];
				// Null entries, e.g. fields not yet created, and disabled fields are skipped.
				if (text != null && text.isEnabled()) {
					// A key that is absent reads as null and leaves that rule unchecked; a value
					// of another type fails the cast here.
					error = checkName(text.getText(), (String) text.getData("NAME_LABEL"), (Integer) text.getData("NAME_MAX_LENGTH"),
							(String) text.getData("NAME_REGEX"), (Set<String>) text.getData("NAME_EXISTING"), (String) text.getData("NAME_ERROR"));
				}
			}
		}
		setErrorMessage(error);
		// With no error, the message is cleared; on the shown page this also refreshes the
		// wizard's buttons.
		setPageComplete(error == null);
	}

	/**
	 * Returns the message of the first rule the name breaks (empty, too long, not matching the
	 * pattern, already taken), or null if it keeps them all; a missing rule is not checked. Taken
	 * names are compared without case, as an inserted property gets its first letter capitalised.
	 */
	static String checkName(String name, String label, Integer maxLength, String regex, Set<String> existing, String emptyError) {
		// An empty name is reported before any other rule; name must not be null.
		if (name.isEmpty()) {
			return emptyError;
		}
		if (maxLength != null && name.length() > maxLength) {
			return Messages.getError(ErrorMessage.NAME_TOO_LONG, label);
		}
		if (regex != null && !name.matches(regex)) {
			return Messages.getError(ErrorMessage.NAME_INCORRECT, label, regex);
		}
		// E.g. "Tick" is refused when "tick" is taken.
		if (existing != null && existing.stream().anyMatch(name::equalsIgnoreCase)) {
			return Messages.getError(ErrorMessage.NAME_EXISTS, label, name);
		}
		return null;
	}
}
