/*
 * Starts a local HttpServer on a random port whose handler relays a target URL through an HTTP
 * proxy at host:port; getAddress gives the loopback URL for a player to open.
 */
package unnamed;

import java.io.IOException;
import java.net.BindException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamProxy {
    HttpServer server;
    boolean tcpTransport;
    final String host;
    final int port;
    private final URL target;
    final static Logger LOGGER = Logger.getLogger(StreamProxy.class.getName());

    public StreamProxy(String host, int port, URL target) {
        this.host = host;
        this.port = port;
        this.target = target;

        // Ports are drawn from 20000–29999 until one binds; any other I/O error aborts
        // construction.
        while (server == null) {
            try {
                server = new HttpServer(null, 20000 + (int) (Math.random() * 10000D));
            } catch (BindException ex) {
                // port in use, try another one
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        server.addHandler(new ProxyStreamHandler(this, target), "/");

        try {
            // A start failure is only logged; the object is still constructed.
            server.start();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    public String getAddress() {
        return String.format("http://%s:%s", "127.0.0.1", server.getPort());
    }

    /**
     * Only "TCP" changes the flag, and nothing clears it; the handler reads it on each request.
     */
    public void setTransport(String transport) {
        if ("TCP".equals(transport))
            tcpTransport = true;
    }

    public void shutdown() {
        server.stop(true);
    }
}
