/*
 * Thread that sends the proxied stream to the client. It writes a 206 status when the request has
 * a Range header and 200 otherwise, both with an MPEG-TS content type, then copies blocks from the
 * ring buffer. Chunked encoding is used unless the request line ends in 1.0. When output has
 * stalled past outputTimeout and the buffer is near full, it discards old data instead of sending
 * it. On exit it closes the source input stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

class StreamWriter extends Thread
{
    final StreamHandler owner;
    private boolean chunked = true;
    private long lastWriteTime;
    private final byte[] crlf = "\r\n".getBytes();

    private final HttpRequest request;
    private final HttpResponse response;
    private final InputStream input;
    private final RingBuffer buffer;

    public StreamWriter(StreamHandler owner, HttpRequest request, HttpResponse response, InputStream input, RingBuffer buffer) {
        super("StreamProxyHandler#OutputWorker");
        this.owner = owner;
        this.request = request;
        this.response = response;
        this.input = input;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        try {
            response.setContentType("video/mp2t");
            OutputStream output = response.getOutputStream();
            //seek
            if ((request.getHeader("Range")) != null) {
                output.write("HTTP/1.1 206 PARTIAL CONTENT\r\n".getBytes());
                output.write("Content-Type: video/mp2t\r\n".getBytes());
            } else {
                output.write("HTTP/1.1 200 OK\r\n".getBytes());
                output.write("Content-Type: video/mp2t\r\n".getBytes());
            }
            // HTTP/1.0 clients do not accept chunked encoding, so their body is sent raw and ends
            // when the connection closes.
            if(request.getRequestLine().endsWith("1.0")) chunked = false;
            if(chunked) output.write("Transfer-Encoding: chunked\r\n".getBytes());
            // The blank line ends the header block.
            output.write(crlf);

            for(byte[] b = new byte[65536];;) {
                // Once interrupted, the read gives what is still buffered, then -1.
                int read = buffer.read(b, 0, b.length);
                if(read <= -1) {
                    // A zero-length chunk followed by CRLF ends a chunked body.
                    if(chunked) output.write("0\r\n\r\n".getBytes());
                    break;
                }
                // lastWriteTime starts at 0, so the first block already counts as late. Example:
                // bufferSize 1000000 and timeoutDropSize 200000 with more than 800000 bytes
                // waiting: 200000-byte skips repeat until at most 800000 remain, and the block
                // just read is discarded as well.
                if(lastWriteTime + owner.outputTimeout < System.currentTimeMillis() && buffer.available() > owner.bufferSize-owner.timeoutDropSize) {
                    // immaturely drop
                    while(buffer.available() > owner.bufferSize-owner.timeoutDropSize) {
                        buffer.skip((int)owner.timeoutDropSize);
                    }
                    continue;
                }
                lastWriteTime = System.currentTimeMillis();
                if(!chunked) {
                    output.write(b, 0, read);
                }else{
                    // The chunk size is written in hex, so a 65536-byte block is announced as
                    // 10000.
                    output.write(Integer.toHexString(read).getBytes());
                    output.write(crlf);
                    output.write(b, 0, read);
                    output.write(crlf);
                }
            }
        } catch (IOException ex) {
            StreamHandler.logger.log(Level.FINER, null, ex);
        } finally {
            try {
                // The source input is closed however writing ends, including after a write error
                // to the client.
                input.close();
            } catch(Exception ex){}
        }
    }
}
