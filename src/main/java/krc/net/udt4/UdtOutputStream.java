/*
 * Output stream over a UDT socket id. Bulk writes pass straight to UDT.write, single-byte write
 * throws, and close only sets the socket's outputClosed flag.
 */
package krc.net.udt4;

import java.io.OutputStream;

class UdtOutputStream extends OutputStream {

    final UdtSocket socket;

    public UdtOutputStream(UdtSocket socket) {
        this.socket = socket;
        
    }   

    @Override
    public void close() {        
        socket.outputClosed = true;
    }
    
    @Override
    public void write(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        UDT.write(this.socket.id, bytes, offset, length);        
    }
    
    
}
