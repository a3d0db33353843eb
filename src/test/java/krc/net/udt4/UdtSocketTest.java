/*
 * Tests UdtSocket against the udtsend helper process from cloudtv.native.dir, which defaults to
 * target/native: the helper prints its UDT port as the first line of its output. The tests check
 * in-order delivery of 300000 bytes and then end of stream, a receive timeout followed by close,
 * and the stats logging that the krc.net.udt4.UDT.perfmon property turns on. The @After method
 * clears that property and closes the socket and the helper after each test.
 */
package krc.net.udt4;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The UDT binding against the stand-in's UDT sender, which sends what it is given on its input.
 * Robolectric runs these too, so that udtjni loads into the one class loader of all the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class UdtSocketTest {
    private Process sender;
    private UdtSocket socket;

    private UdtSocket connect() throws Exception {
        // Reading one line blocks until the helper has printed its port, so the socket connects
        // only once that port is known.
        sender = new ProcessBuilder(new File(System.getProperty("cloudtv.native.dir", "target/native"), "udtsend").getPath()).start();
        int port = Integer.parseInt(new BufferedReader(new InputStreamReader(sender.getInputStream())).readLine());
        socket = new UdtSocket(InetAddress.getByName("127.0.0.1"), port, null, 0);
        return socket;
    }

    @After
    public void close() throws Exception {
        // The property is cleared first so that perfmon stays off for later tests even if closing
        // fails.
        System.clearProperty("krc.net.udt4.UDT.perfmon");
        if (socket != null) {
            socket.close();
        }
        if (sender != null) {
            sender.destroy();
        }
    }

    @Test
    public void readsTheSentBytesInOrderUntilThePeerCloses() throws Exception {
        InputStream in = connect().getInputStream();
        assertTrue(socket.getLocalPort() > 0);
        byte[] sent = new byte[300000];
        for (int i = 0; i < sent.length; i++) {
            // i * 7 + i / 256 shifts the pattern every 256 bytes, so a dropped, repeated or
            // reordered block shows in the comparison; byte 300, for example, is (byte) 2101,
            // which is 53.
            sent[i] = (byte) (i * 7 + i / 256);
        }
        // Closing the helper's input ends what it has to send; after the whole array arrives, the
        // next read must return -1.
        try (OutputStream out = sender.getOutputStream()) {
            out.write(sent);
        }
        byte[] received = new byte[sent.length];
        int total = 0;
        // read may return fewer bytes than asked for, so the loop runs until the buffer is full or
        // read returns 0 or -1.
        for (int n; total < received.length && (n = in.read(received, total, received.length - total)) > 0; ) {
            total += n;
        }
        assertArrayEquals(sent, received);
        assertEquals(-1, in.read(new byte[16], 0, 16));
    }

    @Test
    public void readTimesOutThenCloseEndsReading() throws Exception {
        InputStream in = connect().getInputStream();
        // Nothing is sent, so the 300 ms timeout must throw SocketTimeoutException; after close, a
        // read returns -1 rather than throwing.
        socket.setTimeout(300);
        try {
            in.read(new byte[16], 0, 16);
            fail("read returned without data");
        } catch (SocketTimeoutException expected) {
            // the receive timeout
        }
        socket.close();
        assertEquals(-1, in.read(new byte[16], 0, 16));
        // Set to null so the @After method does not close the socket a second time.
        socket = null;
    }

    @Test
    public void perfmonThreadLogsTraceInfo() throws Exception {
        List<String> logged = new ArrayList<>();
        // Collects messages logged by StatsRunnable; the handler and the check both lock the list,
        // because records are published from another thread while the test thread reads them.
        Logger logger = Logger.getLogger(StatsRunnable.class.getName());
        logger.setLevel(Level.INFO);
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (logged) {
                    logged.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            System.setProperty("krc.net.udt4.UDT.perfmon", "on");
            connect();
            sender.getOutputStream().write(new byte[1316]);
            sender.getOutputStream().flush();
            // One 1316-byte read makes pktRecvTotal non-zero, and the 1.5 s sleep gives the
            // logging thread time to report after it.
            socket.getInputStream().read(new byte[1316], 0, 1316);
            Thread.sleep(1500);
            synchronized (logged) {
                assertFalse(logged.isEmpty());
                // Only the newest record is checked, since earlier ones may come before the packet
                // arrived.
                assertTrue(logged.get(logged.size() - 1), logged.get(logged.size() - 1).contains("TraceInfo{msTimeStamp="));
                assertTrue(logged.get(logged.size() - 1), logged.get(logged.size() - 1).matches(".*pktRecvTotal=[1-9].*"));
            }
        } finally {
            logger.removeHandler(handler);
        }
    }
}
