package calendar.event.sync;

/**
 * Encapsulate the different Exceptions that may encounter during sync operation.
 */
@SuppressWarnings("serial")
public class SyncException extends Exception {

	public SyncException(String s) {
		super(s);
	}

	/**
	 * Create a new SyncException.
	 * 
	 * @param s
	 *            The detail message.
	 * @param cause
	 *            The cause.
	 */
	public SyncException(String s, Throwable cause) {
		// Keeping the cause keeps the underlying failure in the stack trace.
		super(s, cause);
	}

}
