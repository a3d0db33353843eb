/*
 * Serves one local HTTP request by fetching a fixed URL through the HTTP proxy at the owner's host
 * and port, and copying the body to the client as a video/mp2t stream. The status line and headers
 * are written by hand to the raw response stream, with chunked encoding unless the client speaks
 * HTTP/1.0. Whether the copy ends normally or fails, the upstream connection is closed and the
 * owner's server is stopped.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.logging.Level;

class ProxyStreamHandler implements RequestHandler {
    final StreamProxy owner;
    final URL url;

    ProxyStreamHandler(StreamProxy owner, URL url) {
        this.owner = owner;
        this.url = url;
    }

    public void handle(HttpRequest request, HttpResponse response) {
        HttpURLConnection conn = null;
        StreamProxy.LOGGER.log(Level.INFO, "new connection accepted.");
        try {
            // The 15 s limit applies only to connecting; reads get their own timeout below.
            conn = (HttpURLConnection) url.openConnection(new Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(owner.host, owner.port)));
            conn.setConnectTimeout(15000);
            // Set only after StreamProxy.setTransport received "TCP".
            if (owner.tcpTransport)
                conn.setRequestProperty("X-TRANSPORT-LAYER", "TCP");

            // A non-200 upstream reply throws before any bytes reach the client; the finally block
            // still stops the server.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(String.format("Failed to get stream: %s. Server response: %s, message: %s", url.toString(),
                        conn.getResponseCode(), conn.getResponseMessage()));

            response.setContentType(conn.getContentType());
            byte[] separator = "\r\n".getBytes();
            OutputStream os = response.getOutputStream();
            // A Range header only changes the status line to 206; the body is copied the same way.
            if (request.getHeader("Range") != null) {
                os.write("HTTP/1.1 206 PARTIAL CONTENT\r\n".getBytes());
                os.write("Content-Type: video/mp2t\r\n".getBytes());
            } else {
                os.write("HTTP/1.1 200 OK\r\n".getBytes());
                os.write("Content-Type: video/mp2t\r\n".getBytes());
            }

            // HTTP/1.0 clients get the raw stream, others get chunked transfer encoding
            boolean chunked = !request.getRequestLine().endsWith("1.0");
            if (chunked)
                os.write("Transfer-Encoding: chunked\r\n".getBytes());
            os.write(separator);

            byte[] buf = new byte[8192];
            // A 2 s read timeout lets the loop recheck the interrupt flag regularly; a timeout
            // simply retries the read.
            conn.setReadTimeout(2000);
            while (!Thread.currentThread().isInterrupted()) {
                int read;
                try {
                    if ((read = conn.getInputStream().read(buf)) < 0) {
                        // The last chunk, of size 0, ends a chunked body.
                        if (chunked)
                            os.write("0\r\n\r\n".getBytes());
                        break;
                    }

                } catch (SocketTimeoutException ex) {
                    continue;
                }

                if (!chunked) {
                    os.write(buf, 0, read);
                } else {
                    // Each chunk is its size in hex, CRLF, the data, then CRLF; a full 8192-byte
                    // buffer gives the size "2000".
                    os.write(Integer.toHexString(read).getBytes());
                    os.write(separator);
                    os.write(buf, 0, read);
                    os.write(separator);
                }
            }
        } catch (IOException ex) {
            StreamProxy.LOGGER.log(Level.WARNING, null, ex);
        } finally {
            if (conn != null)
                conn.disconnect();

            // stop(false) ends the owner's server after this stream, so the proxy serves one
            // stream.
            if (this.owner.server != null)
                this.owner.server.stop(false);

            StreamProxy.LOGGER.log(Level.INFO, "Connection closed.");
        }

    }
}
