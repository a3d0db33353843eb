/*
 * Handles one connection on a worker thread. It waits up to 30 seconds for the listener to queue a
 * parsed request, wraps the socket in a response, runs every registered handler in order and
 * flushes. Whatever the outcome, it then stops the listener and closes the socket.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

class ConnectionTask implements Runnable
{
    final AcceptLoop acceptLoop;
	final RequestListener listener;
    final Socket socket;

    ConnectionTask(AcceptLoop acceptLoop, RequestListener listener, Socket socket) {
        this.acceptLoop = acceptLoop;
        this.listener = listener;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            // Null means a timeout or an interrupt; the connection is then dropped unanswered,
            // though the finally block still runs.
            HttpRequest req = listener.pollRequest(30000);
            if(req==null) return;

            HttpResponse res = new HttpResponse(socket);

            for(Iterator it=acceptLoop.server.handlers.iterator();it.hasNext();) {
                ((RequestHandler)it.next()).handle(req, res);
            }
            res.getOutputStream().flush();
        } catch(Exception e) {
            Logger.getLogger(HttpServer.class.getName()).log(Level.WARNING, null, e);
        } finally {
            listener.interrupt();
            // Closing the socket also makes the listener's blocked readLine fail, which ends that
            // thread.
            if(socket != null) try{socket.close();}catch(IOException ex){}
        }
    }
}
