package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

/**
 * A release problem with a fixed level, document and message; a problem caused by an exception
 * ends its message with the exception's.
 */
public class DefaultReleaseProblem implements ReleaseProblem {

	private final Level level;

	private final FesaDocument document;

	private final String message;

	private final Throwable cause;

	/**
	 * Creates the problem; the document and the cause may be null.
	 */
	public DefaultReleaseProblem(Level level, FesaDocument document, String message, Throwable cause) {
		this.level = level;
		this.document = document;
		this.message = message;
		this.cause = cause;
	}

	@Override
	public FesaDocument getDocument() {
		return document;
	}

	@Override
	public Level getLevel() {
		return level;
	}

	@Override
	public String getMessage() {
		// The cause's message is appended on each call. For example, "Could not check the
		// document" with a cause "no file" gives "Could not check the document: no file".
		return cause == null ? message : message + ": " + cause.getMessage();
	}
}
