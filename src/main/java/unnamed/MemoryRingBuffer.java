/*
 * Fixed-size in-memory byte ring with one thread writing and one reading. Every method
 * synchronizes on the instance, and wait/notify blocks the reader when it has caught up and the
 * writer when space is short. Two views of one array keep separate write and read positions.
 * writeLimit marks where readable data ends in the reader's current lap: the array end once the
 * writer has wrapped, and the write position otherwise. available counts unread bytes.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MemoryRingBuffer implements RingBuffer
{
    private final int capacity;
    private long writeLimit;
    private int available;
    private final ByteBuffer writeBuffer;
    private final ByteBuffer readBuffer;

    public MemoryRingBuffer(int size) {
        this.capacity = size;
        writeBuffer = ByteBuffer.allocate(size);
        ((Buffer) writeBuffer).limit(size);
        // duplicate shares the backing array but keeps its own position, which gives the reader an
        // independent pointer starting at 0.
        readBuffer = writeBuffer.duplicate();
    }

    @Override
    public synchronized int available() {
        return available;
    }

    @Override
    public synchronized int skip(int count) {
        // The skip is clamped to the unread count, so the returned value can be smaller than the
        // one asked for.
        if(count > available) count = available;
        available -= count;

        // Example: capacity 10, writer wrapped (writeLimit 10, write position 3), read position 8.
        // Skipping 4 passes the array end, so the read position becomes 8+4-10 = 2 and writeLimit
        // drops back to 3.
        if(writeLimit >= readBuffer.position()+count) {
            ((Buffer) readBuffer).position(readBuffer.position()+count);
        } else {
            ((Buffer) readBuffer).position((int)(readBuffer.position()+count-writeLimit));
            writeLimit = writeBuffer.position();
        }
        return count;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        // The reader has caught up with writeLimit. If the writer has wrapped and unread data
        // remains, the read pointer jumps to 0 and the limit becomes the write position. Otherwise
        // the reader waits for a write.
        while(writeLimit == readBuffer.position()) {
            if (writeLimit >= writeBuffer.position() && writeLimit == readBuffer.capacity() && available >0) {
                ((Buffer) readBuffer).position(0);
                writeLimit = writeBuffer.position();
                break;
            } else {
                try{
                    wait();
                }catch(InterruptedException ex ) {
                    Thread.currentThread().interrupt();
                    // An interrupt only takes effect while waiting with nothing to read, so
                    // buffered bytes are returned first and -1 comes after, with the interrupt
                    // flag restored.
                    return -1;
                }
            }
        }
        // The copy stops at writeLimit, so one call never crosses the array end; bytes after the
        // wrap come on the next call.
        if(writeLimit >= readBuffer.position()+len) {
            System.arraycopy(readBuffer.array(), readBuffer.arrayOffset()+readBuffer.position(), b, off, len);
            ((Buffer) readBuffer).position(readBuffer.position()+len);
        } else {
            len = (int) (writeLimit - readBuffer.position());
            System.arraycopy(readBuffer.array(), readBuffer.arrayOffset()+readBuffer.position(), b, off, len);
            ((Buffer) readBuffer).position(readBuffer.position()+len);
        }
        available -= len;
        notify();
        return len;
    }

    @Override
    public synchronized void write(byte[] b, int off, int len, boolean flush) {
        // A single write larger than the whole ring could never fit.
        if(len > capacity) {
            throw new ArrayIndexOutOfBoundsException("Writing length is larger than max buffer size.");
        }
        // In flush mode the len oldest unread bytes are dropped; that always leaves room for len,
        // so the wait below is not entered. Without flush, the writer blocks until the reader
        // frees space.
        if(flush && available + len > capacity){
            skip(len);
        }

        while(available+len > capacity) {
            try{
                wait();
            }catch(InterruptedException ex ) {
                Thread.currentThread().interrupt();
                return;
            }
        }

        // Example: capacity 10, write position 8, len 5. Two bytes go to 8..9 and writeLimit
        // becomes 10 so the reader consumes up to the end; then 3 bytes go to 0..2 and the write
        // position becomes 3.
        if(capacity - (writeBuffer.position()+len) < 0) {
            // write in two steps
            int len1 = capacity-writeBuffer.position();
            System.arraycopy(b, off, writeBuffer.array(), writeBuffer.arrayOffset()+writeBuffer.position(), len1);
            writeLimit = capacity;
            ((Buffer) writeBuffer).position(0);
            System.arraycopy(b, off+len1, writeBuffer.array(), writeBuffer.arrayOffset()+writeBuffer.position(), len-len1);
            ((Buffer) writeBuffer).position(len-len1);
        } else {
            System.arraycopy(b, off, writeBuffer.array(), writeBuffer.arrayOffset()+writeBuffer.position(), len);
            ((Buffer) writeBuffer).position(writeBuffer.position()+len);
        }

        available += len;
        // Without a wrap, the limit follows the write position. After a wrap it stays at capacity
        // until a read or skip moves past the end.
        if(writeLimit < writeBuffer.position()) writeLimit = writeBuffer.position();
        // Wakes a reader waiting for data, or a writer waiting for space after a read.
        notify();
    }

    @Override
    public void close() {
    	//nothing
    }
}
