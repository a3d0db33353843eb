/*
 * Wraps a client socket's output in an 8192-byte buffered stream. Handlers write raw status lines,
 * headers and body to it. The status and content type are only stored here, so handlers write
 * their own header bytes.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class HttpResponse
{
    private String contentType;
    private int statusCode;
    private String statusMessage;

    private Socket socket;
    private OutputStream out;

    protected HttpResponse(Socket socket) throws IOException {
        this.socket = socket;
        // Because the stream is buffered, bytes reach the socket only on flush or once 8192 bytes
        // are pending.
        this.out = new BufferedOutputStream(socket.getOutputStream(), 8192);
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void setStatus(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public void setContentType(String val) {
        this.contentType = val;
    }
}
