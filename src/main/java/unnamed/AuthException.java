/*
 * Abstract checked base for the authentication failures AuthClient raises, optionally with a
 * message.
 */
package unnamed;

public abstract class AuthException extends Exception {

	public AuthException() {
	}

	public AuthException(String detailMessage) {
		super(detailMessage);
	}
}
