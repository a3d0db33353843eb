/*
 * Tests FileRingBuffer with a 10-byte capacity on a temporary file: writing and reading across the
 * wrap point, skip and the write flag that drops the oldest bytes, a blocking read ended by
 * interrupt, and removal of the file on close. bytes builds runs of counting values, so each read
 * can be compared with the exact range expected.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileRingBufferTest {
    private File file;
    private FileRingBuffer buffer;

    @Before
    public void open() throws Exception {
        file = Files.createTempFile("ring", "").toFile();
        buffer = new FileRingBuffer(file.getPath(), 10);
    }

    @After
    public void close() throws Exception {
        buffer.close();
    }

    private static byte[] bytes(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    /**
     * Drains exactly what available() reports, looping because read may return fewer bytes than
     * asked for.
     */
    private byte[] readAll() throws Exception {
        byte[] out = new byte[buffer.available()];
        for (int got = 0; got < out.length; ) {
            got += buffer.read(out, got, out.length - got);
        }
        return out;
    }

    @Test
    public void wrapsAroundTheEndOfTheFile() throws Exception {
        // After 6 bytes are written and 4 read, bytes 4 and 5 remain; writing 8 more fills all 10
        // slots by wrapping past the end of the file, and reading gives 4 through 13 in order.
        buffer.write(bytes(0, 6), 0, 6, false);
        byte[] first = new byte[4];
        assertEquals(4, buffer.read(first, 0, 4));
        assertArrayEquals(bytes(0, 4), first);
        buffer.write(bytes(6, 8), 0, 8, false);
        assertEquals(10, buffer.available());
        assertArrayEquals(bytes(4, 10), readAll());
    }

    @Test
    public void skipAndFlushDropTheOldestBytes() throws Exception {
        buffer.write(bytes(0, 8), 0, 8, false);
        assertEquals(3, buffer.skip(3));
        // 8 written and 3 skipped leaves 3 to 7, and 5 more fit exactly, giving 3 to 12; later, 4
        // written with true on top of 8 held leaves 24 to 31, so 20 to 23 were dropped.
        buffer.write(bytes(8, 5), 0, 5, true);
        assertArrayEquals(bytes(3, 10), readAll());
        buffer.write(bytes(20, 8), 0, 8, false);
        buffer.write(bytes(28, 4), 0, 4, true);
        assertArrayEquals(bytes(24, 8), readAll());
        // Skipping on an empty buffer returns 0; a write larger than the capacity throws even with
        // true.
        assertEquals(0, buffer.skip(5));
        try {
            buffer.write(new byte[11], 0, 11, true);
            fail("wrote more than the capacity");
        } catch (ArrayIndexOutOfBoundsException expected) {
            // larger than the buffer
        }
    }

    @Test
    public void readWaitsForDataAndEndsOnInterrupt() throws Exception {
        // result[0] holds the first read's count, or -2 if either read threw; result[1] holds the
        // second read's count.
        int[] result = new int[2];
        Thread reader = new Thread(() -> {
            try {
                result[0] = buffer.read(new byte[4], 0, 4);
                result[1] = buffer.read(new byte[4], 0, 4);
            } catch (Exception e) {
                result[0] = -2;
            }
        });
        reader.start();
        Thread.sleep(200);
        // With nothing written yet, the reader is still blocked after 200 ms.
        assertTrue(reader.isAlive());
        buffer.write(bytes(0, 3), 0, 3, false);
        Thread.sleep(200);
        // The first read returns the 3 bytes written; interrupting the second, which waits on an
        // empty buffer, makes it return -1 rather than throw.
        reader.interrupt();
        reader.join(2000);
        assertEquals(3, result[0]);
        assertEquals(-1, result[1]);
    }

    @Test
    public void closeRemovesTheFile() throws Exception {
        // The @After method closes the buffer again, so a second close must not throw.
        buffer.close();
        assertFalse(file.exists());
    }
}
