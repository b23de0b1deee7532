package cern.fesa.model.exception;

/**
 * Checked exception raised by the model, the control layer and the plug-in when an operation fails.
 */
public class FesaException extends Exception {

	/**
	 * Exception is Serializable; this class adds no state, so one fixed version suffices.
	 */
	private static final long serialVersionUID = 1L;

	public FesaException() {
		super();
	}

	public FesaException(String message) {
		super(message);
	}

	public FesaException(String message, Throwable cause) {
		super(message, cause);
	}
}
