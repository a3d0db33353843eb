/*
 * Raised when the auth server refuses the client or account credentials, e.g. on a 401 reply.
 */
package unnamed;

public class UnauthorizedException extends AuthException {

	public UnauthorizedException() {
	}

	public UnauthorizedException(String detailMessage) {
		super(detailMessage);
	}
}
