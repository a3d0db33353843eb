package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;

/**
 * Reads what the local stream proxy serves the media player, as the media player would.
 */
public class Relay {

    /** The address that the player gave its media player, or null before it has one. */
    public static String address(CdnPlayer player) {
        StreamProxy proxy = player.proxyServer;
        return proxy == null ? null : proxy.getAddress();
    }

    /** Asks the address with this HTTP version and returns the status line, the first chunk line (1.1), the headers and the first bytes of the body. */
    public static String[] headAndBody(String address, String version, byte[] body) throws IOException {
        URL url = new URL(address);
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            socket.setSoTimeout(20000);
            socket.getOutputStream().write(("GET / HTTP/" + version + "\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String status = line(in);
            StringBuilder headers = new StringBuilder();
            for (String header; !(header = line(in)).isEmpty(); ) {
                headers.append(header).append('\n');
            }
            String first = "1.0".equals(version) ? "" : line(in);
            in.readFully(body);
            return new String[]{status, first, headers.toString()};
        }
    }

    private static String line(DataInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                throw new IOException("closed");
            }
            out.write(b);
        }
        return out.toString().trim();
    }
}
