/*
 * Starts an HttpServer on the given address and port with a single StreamHandler that answers
 * every request, then logs the configuration. The worker count, optional disk buffer directory,
 * buffer size, output timeout and drop size are passed to that handler. shutdown force-stops the
 * server, then closes each UDT socket held in the connections set.
 */
package unnamed;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import krc.net.udt4.UdtSocket;

public class ProxyServer
{
    private static final Logger logger = Logger.getLogger(ProxyServer.class.getName());

    private final Set connections = new HashSet();
    private final HttpServer server;

    public ProxyServer(String localAddr, int port, int workerCount, String diskBufferDir, long bufferSize, long outputTimeout, long timeoutDropSize) throws IOException {
        server = new HttpServer(localAddr, port);
        // StreamHandler throws a RuntimeException unless bufferSize exceeds timeoutDropSize, in
        // which case start is never reached.
        server.addHandler(new StreamHandler(workerCount, diskBufferDir, bufferSize, outputTimeout, timeoutDropSize), "/");
        server.start();
        logger.log(Level.INFO, "ProxyServer started.");
        logger.log(Level.INFO, String.format("localAddr: %s, port: %s, diskBufferDir: %s, bufferSize: %s, outputTimeout: %sms, timeoutDropSize: %s",
                localAddr == null ? "0.0.0.0" : localAddr,
                port,
                diskBufferDir == null ? "n/a" : diskBufferDir,
                bufferSize,
                outputTimeout,
                timeoutDropSize));
    }

    public void shutdown() {
        // A forced stop interrupts the accept thread and every worker still running.
        server.shutdown();
        for(Iterator it = connections.iterator(); it.hasNext();){
            UdtSocket socket = (UdtSocket)it.next();
            try{socket.close();}catch(IOException ex){}
        }

        logger.log(Level.INFO, "ProxyServer shutdown.");
    }
}
