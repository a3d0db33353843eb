/*
 * Keeps a circular queue in a random access file: readPosition and writePosition wrap modulo
 * capacity, and available counts the bytes between them. Each method locks the buffer; read waits
 * while it is empty, write waits while the bytes would not fit, and every change calls notifyAll
 * to wake the other side.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RingBuffer with MemoryRingBuffer's contract whose bytes are kept in a file of the given size.
 * The file is removed on close.
 */
public class FileRingBuffer implements RingBuffer
{
    private final File file;
    private final RandomAccessFile data;
    private final long capacity;
    private long readPosition;
    private long writePosition;
    private int available;

    public FileRingBuffer(String path, long size) throws IOException {
        this.file = new File(path);
        this.data = new RandomAccessFile(file, "rw");
        this.capacity = size;
    }

    @Override
    public synchronized int available() {
        return available;
    }

    @Override
    public synchronized int skip(int count) {
        if(count > available) count = available;
        available -= count;
        readPosition = (readPosition + count) % capacity;
        notifyAll();
        return count;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        while(available == 0) {
            try{
                wait();
            }catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        // One read stops at the end of the file: with capacity 10, readPosition 8, available 5 and
        // len 4, only 2 bytes come back and the next read starts at 0.
        len = (int) Math.min(Math.min(len, available), capacity - readPosition);
        data.seek(readPosition);
        data.readFully(b, off, len);
        readPosition = (readPosition + len) % capacity;
        available -= len;
        notifyAll();
        return len;
    }

    @Override
    public synchronized void write(byte[] b, int off, int len, boolean flush) throws IOException {
        if(len > capacity) {
            throw new ArrayIndexOutOfBoundsException("Writing length is larger than max buffer size.");
        }
        // Flush drops len of the oldest bytes, not just the overflow: with capacity 10, available
        // 8 and len 5, skip leaves 3 and the write then fits.
        if(flush && available + len > capacity) {
            skip(len);
        }
        while(available + len > capacity) {
            try{
                wait();
            }catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
                // The interrupt ends the wait with nothing written, and the flag is set again for
                // the caller.
                return;
            }
        }
        // Wrapping write: with writePosition 8, capacity 10 and len 5, 2 bytes go at 8, 3 at 0,
        // and writePosition becomes 3.
        int first = (int) Math.min(len, capacity - writePosition);
        data.seek(writePosition);
        data.write(b, off, first);
        if(first < len) {
            data.seek(0);
            data.write(b, off + first, len - first);
        }
        writePosition = (writePosition + len) % capacity;
        available += len;
        notifyAll();
    }

    @Override
    public synchronized void close() throws IOException {
        data.close();
        file.delete();
    }
}
