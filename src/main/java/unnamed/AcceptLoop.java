/*
 * Runs on the server thread and accepts sockets until the server's running flag is cleared. For
 * each connection it starts a RequestListener thread to parse requests and submits a
 * ConnectionTask to the worker pool. The listener's close callback cancels that task's future, so
 * a connection that stops delivering input interrupts its worker.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

class AcceptLoop implements Runnable
{
    final HttpServer server;

    AcceptLoop(HttpServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        if(HttpServer.logger.isLoggable(Level.INFO))HttpServer.logger.log(Level.INFO, String.format("HttpServer started: %s", server.serverSocket.getLocalSocketAddress()));
        for(;server.running;) {
            Socket con;
            try{
                con = server.serverSocket.accept();
                if(HttpServer.logger.isLoggable(Level.INFO))HttpServer.logger.log(Level.INFO, String.format("New connection accepted: %s", con));
            } catch(IOException ex) {
                HttpServer.logger.log(Level.FINE, "Error encountered when accepting socket.", ex);
                // An accept error is logged and the loop re-checks running; this includes the
                // error raised when stop closes the server socket.
                continue;
            }
            try {
                RequestListener listener = new RequestListener(con);
                Future future = server.workers.submit(new ConnectionTask(this, listener, con));
                // The callback can only be built once submit has returned the future, and the
                // listener is started only after that, so a callback always exists before the
                // listener can finish.
                listener.setCloseCallback(new FutureCanceller(this, future));
                listener.start();
            } catch(RejectedExecutionException ex) {
                // If the pool has already been shut down, the accepted socket is closed instead of
                // served.
                try{con.close();}catch(IOException ex2){}
            }
        }
        HttpServer.logger.log(Level.INFO, String.format("HttpServer(%s:%s) finished.", server.host, server.port));
    }
}
