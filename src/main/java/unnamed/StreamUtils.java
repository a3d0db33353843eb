/*
 * Two stream helpers; neither closes the streams passed in.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamUtils {

	/**
	 * Lines are joined without separators, so the text a, a line break, then b comes back as ab.
	 */
	public static String readText(InputStream stream, String charsetName)
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				stream, charsetName));
		String line = null;
		StringBuilder builder = new StringBuilder();
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}
		return builder.toString();
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy without being
	 * rethrown or logged, and the output is not flushed.
	 */
	public static void copyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;

				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}

}
