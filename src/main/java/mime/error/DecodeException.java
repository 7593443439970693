/*
 * Declares a checked exception that carries only a text message.
 */
package mime.error;

public class DecodeException extends Exception {

	public DecodeException(String message) {
		super(message);
	}

}
