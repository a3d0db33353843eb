/*
 * Answers the first authentication challenge with the client's id and secret and returns null
 * afterwards, so each instance supplies credentials at most once.
 */
package unnamed;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class CredentialAuthenticator extends Authenticator {
	final AuthClient client;
	private int attemptsLeft = 1;

	CredentialAuthenticator(AuthClient client) {
		this.client = client;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return attemptsLeft-- > 0 ? new PasswordAuthentication(client.clientId, client.clientSecret.toCharArray()) : null;
	}
}
