package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

/**
 * A problem the release check found: how grave it is, the document it concerns (none for a problem
 * of the whole release) and what it is.
 */
public interface ReleaseProblem {

	/**
	 * How grave a problem is: an error stops the release, a warning and an information do not.
	 */
	enum Level {
		/**
		 * A release is possible only when no problem is an ERROR; WARNING and INFO problems are
		 * reported but let it go on.
		 */
		ERROR, WARNING, INFO
	}

	/**
	 * Returns the document the problem concerns, or null.
	 */
	FesaDocument getDocument();

	/**
	 * Returns how grave the problem is.
	 */
	Level getLevel();

	/**
	 * Returns the text of the problem.
	 */
	String getMessage();
}
