/*
 * Raised when the token endpoint answers 400 with error "invalid_grant".
 */
package unnamed;

public class InvalidGrantException extends AuthException {

	public InvalidGrantException() {
	}

	public InvalidGrantException(String detailMessage) {
		super(detailMessage);
	}
}
