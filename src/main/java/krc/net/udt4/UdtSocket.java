/*
 * Wraps a UDT connection identified by a native id and hands out stream views over it. The
 * constructor either adopts a given id or, when the id is negative, connects to the remote
 * address. It then creates both streams, marks the socket open and can start a statistics thread.
 * close undoes these steps in order: statistics thread, stream flags, then the native socket.
 */
package krc.net.udt4;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UdtSocket {

    private static final Logger logger = Logger.getLogger(UdtSocket.class.getName());
    protected final int sendBufferSize;
    protected final int recvBufferSize;
    protected final int flowWindow;
    protected int id;
    protected boolean inputClosed = false;
    protected boolean outputClosed = false;
    protected final InputStream inputStream;
    protected final OutputStream outputStream;
    private boolean open = false;
    private boolean shutDown = false;
    private boolean active = false;
    private Thread statsThread;

    /**
     * A non-null remote address is required. When myAddress is null, the local host address is
     * used for the connect call. An id of 0 or more is kept as an existing connection, and no
     * connect happens.
     */
    protected UdtSocket(int id, InetAddress address, int port, UdtListener listener,
            InetAddress myAddress, int myPort,
            int sendBufferSize, int sendTimeout, int recvBufferSize, int flowWindow) throws UnknownHostException {

        this.sendBufferSize = sendBufferSize;
        this.recvBufferSize = recvBufferSize;
        this.flowWindow = flowWindow;
        this.id = id;

        if (address != null) {
            if (myAddress == null) {
                myAddress = InetAddress.getLocalHost();
            }
            if (id<0) {
                this.id = UDT.connect(address.getHostAddress(), port, myAddress.getHostAddress(), myPort);
            }
        } else {
            throw new IllegalArgumentException("Address must be null.");
        }

        inputStream = new UdtInputStream(this);
        outputStream = new UdtOutputStream(this);
        active = true;
        open = true;
        // The statistics thread starts only when the system property krc.net.udt4.UDT.perfmon is
        // set, whatever its value.
        if (System.getProperty("krc.net.udt4.UDT.perfmon") != null) {
            statsThread = new Thread(new StatsRunnable(this));
            statsThread.start();
        }
        // The constructor always blocks for 100 ms after setup; an interrupt here is logged and
        // the thread's interrupt flag is set again.
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            Logger.getLogger(UdtSocket.class.getName()).log(Level.SEVERE, null, ex);
            Thread.currentThread().interrupt();
        }

    }

    public UdtSocket(InetAddress address, int port, InetAddress myAddress, int myPort) throws UnknownHostException {
        // Always connects, since the id is -1; the buffer size, timeout and flow window are all
        // passed as -1.
        this(-1, address, port, null, myAddress, myPort, -1, -1, -1, -1);
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }    

    public void setTimeout(int timeout) {
        UDT.setTimeout(id,timeout);
    }

    public void close() throws IOException {
        if (statsThread != null) {
            statsThread.interrupt();
            statsThread = null;
        }
        if (inputStream != null) {
            inputStream.close();
        }
        if (outputStream != null) {
            outputStream.close();
        }
        UDT.close(id);
        shutDown = true;
        open = false;
        active = false;
    }

    public int getLocalPort() {
        InetSocketAddress addr = UDT.getLocalSocketAddress(id);
        // Returns -1 when the native call reports no local address.
        return addr != null ? addr.getPort() : -1;
    }

}
