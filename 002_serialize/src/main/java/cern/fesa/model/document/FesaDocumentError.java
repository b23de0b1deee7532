package cern.fesa.model.document;

/**
 * A problem found in a document, with its level, message and, where known, its place (line,
 * column, or the XPath of the node concerned; -1 and null when unknown).
 */
public class FesaDocumentError {

	/**
	 * How serious a problem is.
	 */
	public enum ErrorLevel {
		/** The document is wrong. */
		ERROR,
		/** The document is allowed but questionable. */
		WARNING
	}

	/** The level of the problem. */
	public ErrorLevel level;

	/** The message describing the problem. */
	public String message;

	/** The line of the problem, or -1. */
	public int line;

	/** The column of the problem, or -1. */
	public int column;

	/** The XPath of the node concerned, or null. */
	public String xpath;

	/**
	 * Creates a problem at the given place.
	 */
	public FesaDocumentError(ErrorLevel level, String message, int line, int column, String xpath) {
		// Nothing is checked: a null level or message is stored as given.
		this.level = level;
		this.message = message;
		this.line = line;
		this.column = column;
		this.xpath = xpath;
	}

	/**
	 * Creates a problem without a known place.
	 */
	public FesaDocumentError(ErrorLevel level, String message) {
		// An unknown place is -1 for line and column and null for the XPath, never 0 or an empty
		// string.
		this(level, message, -1, -1, null);
	}
}
