/*
 * Proxies one stream for a client. The request path is taken as an absolute URL and fetched either
 * over plain HTTP or, by default, by asking the origin for a UDT transport and reading from a
 * UdtSocket. The calling thread copies source data into a ring buffer, held in memory or in a temp
 * file, while a StreamWriter thread drains it to the client. Failures before streaming and
 * unmatched request lines get an empty-bodied status reply. On exit the source is closed, and the
 * writer is interrupted and joined before the buffer is closed.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import krc.net.udt4.UdtSocket;

public class StreamHandler implements RequestHandler
{
    static final Logger logger = Logger.getLogger(StreamHandler.class.getName());

    /**
     * Captures everything between GET and the version; it must be an absolute URL for new URL to
     * accept it.
     */
    private final Pattern requestPattern = Pattern.compile("GET (.*) HTTP/(1\\.1|1\\.0)", Pattern.CASE_INSENSITIVE);
    private final int maxPackets;
    private final String diskBufferDir;
    final long bufferSize;
    final long outputTimeout;
    final long timeoutDropSize;

    public StreamHandler(int maxPackets, String cacheDir, long bufferSize, long outputTimeout, long timeoutDropSize) {
        this.maxPackets = maxPackets;
        this.diskBufferDir = cacheDir;
        this.bufferSize = bufferSize;
        this.outputTimeout = outputTimeout;
        this.timeoutDropSize = timeoutDropSize;

        // Keeps the writer's drop threshold, bufferSize minus timeoutDropSize, above zero.
        if(bufferSize <= timeoutDropSize) throw new RuntimeException("bufferSize should be larger than timeoutDropSize");
    }
    @Override
    public void handle(HttpRequest req, HttpResponse res) throws IOException {
        StreamWriter out = null;
        UdtSocket udt = null;
        StreamHandler.logger.log(Level.INFO, "new connection accepted.");
        // get target url to open
        String requestLine = req.getRequestLine();
        StreamHandler.logger.log(Level.INFO, requestLine);
        Matcher matcher = requestPattern.matcher(requestLine);
        if(matcher.matches()) {
            // A path that is not an absolute URL throws MalformedURLException here, outside the
            // try below, so it leaves handle before any reply is written.
            URL dest = new URL(matcher.group(1));
            RingBuffer cache;
            // Without a disk directory the ring lives on the heap; otherwise a new temp file in
            // that directory backs a FileRingBuffer of bufferSize bytes.
            if(diskBufferDir == null) {
                cache = new MemoryRingBuffer((int)bufferSize);
            } else {
                // createTempFile adds its own unique part to the random prefix, so concurrent
                // requests get distinct files.
                File file = File.createTempFile("tmp_"+Integer.toString((int)(Math.random()*10000)), "", new File(diskBufferDir));
                cache = new FileRingBuffer(file.getAbsolutePath(), bufferSize);
            }
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) dest.openConnection();

                InputStream data;
                // Only the exact value TCP, under the exact header name, selects plain HTTP; any
                // other value, or none, takes the UDT path.
                if (req.getHeader("X-TRANSPORT-LAYER") != null && req.getHeader("X-TRANSPORT-LAYER").equals("TCP")) {
                    // Allows 15 seconds to connect and 30 seconds per read.
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(30000);
                    // getResponseCode sends the request. A non-200 reply is relayed with its code
                    // and message and no body, and the handler returns before any writer is
                    // started.
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        StreamHandler.logger.log(Level.INFO, String.format("Failed to get stream: %s. Server response: %s, message: %s",
                                dest, con.getResponseCode(), con.getResponseMessage()));
                        res.setStatus(con.getResponseCode(), con.getResponseMessage());
                        res.getOutputStream().write(String.format("HTTP/1.1 %s %s\r\n", con.getResponseCode(), con.getResponseMessage()).getBytes());
                        res.getOutputStream().write("Content-Type: video/mp2t\r\n".getBytes());
                        res.getOutputStream().write("Content-Length: 0\r\n".getBytes());
                        res.getOutputStream().write("\r\n".getBytes());
                        res.getOutputStream().flush();
                        return;
                    }
                    data = con.getInputStream();
                } else {
                    // The Transport request header asks the origin for an RTP stream over UDT.
                    con.setRequestProperty("Transport", "RTP/UDT4/UDP;unicast;client_port=0");
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(30000);
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        StreamHandler.logger.log(Level.INFO, String.format("Failed to get stream: %s. Server response: %s, message: %s",
                                dest, con.getResponseCode(), con.getResponseMessage()));
                        res.setStatus(con.getResponseCode(), con.getResponseMessage());
                        res.getOutputStream().write(String.format("HTTP/1.1 %s %s\r\n", con.getResponseCode(), con.getResponseMessage()).getBytes());
                        res.getOutputStream().write("Content-Type: video/mp2t\r\n".getBytes());
                        res.getOutputStream().write("Content-Length: 0\r\n".getBytes());
                        res.getOutputStream().write("\r\n".getBytes());
                        res.getOutputStream().flush();
                        return;
                    }
                    // parse remote port from Transporting header; of a range such as 5000-5001, the
                    // first port
                    String transport = con.getHeaderField("Transport");
                    int serverPort;
                    // A reply without a UDT Transport header leaves the port at 0, while a UDT
                    // value lacking server_port fails with an IOException that gets the 500 reply
                    // below.
                    if (transport != null && transport.startsWith("RTP/UDT4/UDP")) {
                        Matcher portMatcher = Pattern.compile(".*server_port=([\\d\\-]+).*").matcher(transport);
                        if (!portMatcher.matches()) {
                            throw new IOException("Incorrect server port");
                        }
                        serverPort = Integer.parseInt(portMatcher.group(1).split("-")[0]);
                    } else {
                        serverPort = 0;
                    }

                    logger.log(Level.INFO, "Starting new udp receiver.");
                    udt = new UdtSocket(InetAddress.getByName(dest.getHost()), serverPort, null, 0);
                    udt.setTimeout(60000);
                    logger.log(Level.INFO, String.format("udp receiver started. Local port: %s, remote port: %s", udt.getLocalPort(), serverPort));
                    data = udt.getInputStream();
                }
                // writes to client
                out = new StreamWriter(this, req, res, data, cache);
                out.start();

                byte[] buffer = new byte[65536];
                // Copies until the source ends or this worker is interrupted, as when the listener
                // cancels the task; the flag is checked before each read.
                for(;!Thread.currentThread().isInterrupted();) {
                    int read=0;
                    try{
                        read = data.read(buffer);
                    }catch (SocketTimeoutException ex) {continue;}
                    if (read < 0) break;
                    // With flush set, MemoryRingBuffer drops the oldest bytes instead of blocking
                    // when full, so the source is read at its own pace.
                    cache.write(buffer, 0, read, true);
                }
            } catch (IOException ex) {
                // The failure is logged, then a 500 status line with an empty body is attempted,
                // and any error while writing it is ignored.
                StreamHandler.logger.log(Level.WARNING, ex.getMessage(), ex);
                try {
                    res.getOutputStream().write(String.format("HTTP/1.1 %s %s\r\n", 500, "Internal Server Error").getBytes());
                    res.getOutputStream().write("Content-Type: video/mp2t\r\n".getBytes());
                    res.getOutputStream().write("Content-Length: 0\r\n".getBytes());
                    res.getOutputStream().write("\r\n".getBytes());
                    res.getOutputStream().flush();
                } catch(Exception ex2){}
                return;
            } finally {
                // target connection
                if(udt!=null)try{udt.close();}catch(IOException ex){}
                if(con != null)con.disconnect();

                // The writer sends what is still buffered before it stops, so the buffer is closed
                // only after it has ended.
                if(out != null){
                	 out.interrupt();
                	 // If this thread is itself interrupted, the wait ends early and the flag is
                	 // restored.
                	 try{out.join();}catch(InterruptedException ex){Thread.currentThread().interrupt();}
                }
                cache.close();
                StreamHandler.logger.log(Level.INFO, "Connection closed.");
            }
        } else {
            StreamHandler.logger.log(Level.INFO, "400 Bad Request: Unacceptable request line: " + requestLine);
            res.setStatus(400, "Bad request");
            res.getOutputStream().write(String.format("HTTP/1.1 %s %s\r\n", 400, "Bad request").getBytes());
            res.getOutputStream().write("Content-Type: video/mp2t\r\n".getBytes());
            res.getOutputStream().write("Content-Length: 0\r\n".getBytes());
            res.getOutputStream().write("\r\n".getBytes());
            res.getOutputStream().flush();
        }
    }
}
