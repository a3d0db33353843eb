/*
 * Java binding to the native udtjni library, which the static block loads when the class is first
 * used. Every method is a native call keyed by the integer socket id that listen or connect
 * returns.
 */
package krc.net.udt4;

import java.net.InetSocketAddress;

public class UDT {

    static {
        System.loadLibrary("udtjni");
    }

    public static native int listen(String  addr, int port);

    public static native int connect(String remoteHost, int remotePort, String localHost, int localPort);

    public static native int write(int id, byte[] data, int offset, int len);
    
    public static native int read(int id, byte[] data, int offset, int len); 

    public static native void close(int id);

    public static native void setTimeout(int id, int timeout);
    public static native UdtTraceInfo getTraceInfo(int id);
    public static native InetSocketAddress getLocalSocketAddress(int id);
}
