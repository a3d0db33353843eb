package krc.net.udt4;

import java.net.InetAddress;
import java.util.logging.Logger;

public class UdtListener {

    private static final Logger logger = Logger.getLogger(UdtListener.class.getName());
    private int id;
    private boolean closed = false;
    
    public UdtListener() {
        this(0);
    }

    public UdtListener(int port) {
        this(port, 50, null);
    }

    /**
     * A null bind address listens on every interface; backlog is not passed to the native call.
     */
    public UdtListener(int port, int backlog, InetAddress bindAddr) {
        if (bindAddr==null) {
            id = UDT.listen("0.0.0.0", port);
        } else {
            id = UDT.listen(bindAddr.getHostAddress(), port);
        }
    }
}
