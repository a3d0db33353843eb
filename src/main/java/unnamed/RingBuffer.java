package unnamed;

import java.io.IOException;

/**
 * A bounded byte queue between the stream's reader and the client's writer. read blocks until
 * data is there and returns -1 when interrupted; write with flush drops the oldest data to make
 * room instead of waiting.
 */
public interface RingBuffer {
	int available();

	int skip(int count) throws IOException;

	int read(byte[] b, int off, int len) throws IOException;

	void write(byte[] b, int off, int len, boolean flush) throws IOException;

	void close() throws IOException;
}
