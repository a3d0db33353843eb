/*
 * Thread that reads a connection's input as UTF-8 lines and turns each GET request into an
 * HttpRequest, handed over through a one-slot queue. Lines before a matching request line are
 * ignored, header lines fill the current request, and an empty line completes it. When the stream
 * ends or reading fails, it fires the close callback, which cancels the worker serving the
 * connection.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestListener extends Thread
{
    private static final Logger logger = Logger.getLogger(RequestListener.class.getName());
    private CloseCallback closeCallback;

    /**
     * With capacity 1, offer discards a completed request while the previous one is still queued.
     */
    private final BlockingQueue requests = new ArrayBlockingQueue(1);
    private final Socket socket;

    protected RequestListener(Socket socket) {
        this.socket = socket;
        setName("HttpListener");
    }

    /**
     * Waits up to timeout milliseconds and returns null on timeout or interrupt, restoring the
     * interrupt flag.
     */
    public HttpRequest pollRequest(long timeout) {
        try {
            return (HttpRequest) requests.poll(timeout, TimeUnit.MILLISECONDS);
        } catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void setCloseCallback(CloseCallback closeCallback) {
        this.closeCallback = closeCallback;
    }

    @Override
    public void run() {
        String info = socket.toString();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
            // Only GET with HTTP/1.0 or 1.1 starts a request; the match ignores case and must
            // cover the whole line.
            Pattern startPattern = Pattern.compile("GET .* HTTP/(1\\.1|1\\.0)", Pattern.CASE_INSENSITIVE);
            // Splits at the first colon and drops the spaces after it. Example: "Range: bytes=0-"
            // gives the name Range and the value bytes=0-. A line with no colon does not match and
            // is ignored.
            Pattern headerPattern = Pattern.compile("([^:]*):[ ]*(.*)", Pattern.CASE_INSENSITIVE);
            HttpRequest request = new HttpRequest();
            int step = 0;
            for(String line; (line=in.readLine())!=null;) {
                if(step == 0) {
                    Matcher m = startPattern.matcher(line);
                    if(m.matches()) {
                        request.setRequestLine(line);
                        step = 1;
                    }
                    // Any line before a valid request line, including other methods, is skipped.
                    continue;
                }
                if(line.length() > 0) {
                    Matcher m2 = headerPattern.matcher(line);
                    if(m2.matches()) {
                        // A repeated header name keeps only its last value.
                        request.headers.put(m2.group(1), m2.group(2));
                    }
                }
                // step reset
                else {
                   requests.offer(request);
                   request = new HttpRequest();
                   step = 0;
                }
            }
        } catch(IOException ex) {
            // connection closed; fall through to cleanup
        } catch(Throwable ex) {
            // Other throwables still cancel the worker before propagating.
            if(closeCallback!=null)closeCallback.cancel();
            throw ex;
        }
        // Reached at end of stream or after an IOException, so the worker is cancelled whenever
        // the connection stops delivering input.
        if(closeCallback!=null)closeCallback.cancel();
        RequestListener.logger.log(Level.INFO, String.format("HttpListener[%s] closed.", info));
    }
}
