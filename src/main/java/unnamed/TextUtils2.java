/*
 * String helpers: random alphanumeric text for ids and passwords, and reading a whole stream into
 * one string.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Random;

public class TextUtils2 {
	public static String randomString(int length) {
		char[] chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWZYZabcdefghijklmnopqrstuvwxyz".toCharArray();
		// Each character is drawn independently with SecureRandom; a length of 0 gives an empty
		// string.
		Random random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			char c = chars[random.nextInt(chars.length)];
			sb.append(c);
		}
		return sb.toString();
	}

	public static String readAll(InputStream stream) throws IOException {
		// Decodes as UTF-8 and reads to end of stream; e.g. "a\nb" becomes "a\rb\r", and an empty
		// stream gives "".
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
		StringBuilder builder = new StringBuilder();
		String s;
		while ((s = reader.readLine()) != null) {
			// Every line, including the last, ends with a carriage return, whatever terminator the
			// input used.
			builder.append(s).append('\r');
		}
		return builder.toString();
	}
}
