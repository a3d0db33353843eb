/*
 * Owns the listening socket, the handler list and a cached worker pool, which AcceptLoop and
 * ConnectionTask read directly. The constructor binds the socket and start launches the accept
 * thread. stop clears running, closes the socket and shuts the pool down, interrupting the workers
 * and the accept thread when forced.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class HttpServer
{
    static final Logger logger = Logger.getLogger(HttpServer.class.getName());

    private Thread serverThread;
    final List handlers = new ArrayList();
    final ExecutorService workers = Executors.newCachedThreadPool();

    boolean running = true;
    String host;
    int port;
    ServerSocket serverSocket;

    public HttpServer() throws IOException {
        this(null, 0);
    }

    public HttpServer(String host, int port) throws IOException {
        // A null host binds the wildcard IPv4 address, so every interface accepts.
        if(host == null) this.host = "0.0.0.0";
        else this.host = host;
        this.port = port;
        // A backlog of 0 makes ServerSocket use its default queue length, and port 0 asks the
        // system for any free port.
        serverSocket = new ServerSocket(port, 0, InetAddress.getByName(this.host));
    }

    public void start() throws IOException {
        // Records the port actually bound when 0 was requested, so getPort reports the real one.
        if(port == 0) port = serverSocket.getLocalPort();
        serverThread = new Thread(new AcceptLoop(this), "HttpServer");
        serverThread.start();
    }

    public void addHandler(RequestHandler handler, String... paths) {
        handlers.add(handler);
    }

    public void stop(boolean force) {
        running = false;
        // Closing the socket makes a blocked accept throw, which lets AcceptLoop see that running
        // is now false.
        try{ serverSocket.close(); } catch(IOException ex){}
        if(force) {
           serverThread.interrupt();
           workers.shutdownNow();
        } else {
           workers.shutdown();
        }
    }

    public void shutdown() {
        stop(true);
    }

    public int getPort() {
        return port;
    }
}
