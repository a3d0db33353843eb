/*
 * Input stream over a UDT socket id. Bulk reads go straight to UDT.read and return its result
 * unchanged, and single-byte read throws. close only marks the socket's input as closed and leaves
 * the native socket open.
 */
package krc.net.udt4;

import java.io.InputStream;

/**
 * Input stream for socket
 *
 */
class UdtInputStream extends InputStream {

    final UdtSocket socket;

    UdtInputStream(UdtSocket socket) {
        this.socket = socket;
    }    

    @Override
    public void close() {        
        socket.inputClosed = true;
    }

    @Override
    public synchronized int read() {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int read(byte[] b, int offset, int length) {
         return UDT.read(this.socket.id, b, offset, length);       
    }    

}
