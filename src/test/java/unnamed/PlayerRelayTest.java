/*
 * Tests how the main screen's CdnPlayer gets its stream: over UDT through a local HTTP relay, by
 * TCP after the settings change, at low definition, through a moved or a forbidden stream, after
 * revoked tokens, and through a CDN node service when that package is installed. One test drives
 * ProxyServer on port 8128 directly, with a local HTTP upstream and the udtsend helper. The server
 * lives for the whole class, so requests() slices its request log from the size that mark() stores
 * before each test. relay() waits for a newly prepared relay address, and assertServes reads from
 * it and compares the body with the server's packets.
 */
package unnamed;

import static krc.app.jt.cloudtv.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gv.cloudtvbox.R;
import krc.app.jt.cloudtv.activity.BoxChannelActivity;
import krc.app.jt.cloudtv.activity.WithStandIn;
import krc.app.jt.cloudtv.activity.SettingActivity;
import stubs.IptvStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayerRelayTest extends WithStandIn {
    /**
     * Size of the server's request log when this test began.
     */
    private int seen;

    /** The streams asked of the stand-in since this test began. */
    private List<String> requests() {
        List<String> all = standIn.streamRequests();
        return all.subList(seen, all.size());
    }

    @Before
    public void mark() {
        seen = standIn.streamRequests().size();
    }

    /** Waits until the player has prepared a relay other than the one before, and returns its address. */
    private static String relay(CdnPlayer player, String before) {
        // Requiring an address other than before tells a new channel's relay apart from the
        // previous one that the player may still report.
        waitFor("the media player to be prepared", () -> player.isPlaying() && Relay.address(player) != null
                && !Relay.address(player).equals(before));
        return Relay.address(player);
    }

    private static void assertServes(String address, String version, String stream) throws Exception {
        // Room for 40 packets of 188 bytes, the transport stream packet size.
        byte[] body = new byte[188 * 40];
        // head[0] is checked as the status line, head[1] is read as a hex chunk size, and head[2]
        // is searched for the chunked header.
        String[] head = Relay.headAndBody(address, version, body);
        assertEquals("HTTP/1.1 200 OK", head[0]);
        // An HTTP/1.0 client must get an unchunked body, and a 1.1 client a chunked one.
        assertEquals(head[2], !"1.0".equals(version), head[2].contains("Transfer-Encoding: chunked"));
        if (!"1.0".equals(version)) {
            assertTrue(head[1], Integer.parseInt(head[1], 16) > 0);
            int chunk = Integer.parseInt(head[1], 16);
            // Only the first chunk is compared, cut to whole packets: a 1000-byte chunk gives 5
            // packets, 940 bytes.
            body = Arrays.copyOf(body, Math.min(chunk, body.length) / 188 * 188);
        }
        // The body must equal packets 0 to n-1 of the stream, so the relay has to start at the
        // stream's first packet.
        assertArrayEquals(IptvStandIn.packets(stream, 0, body.length / 188), body);
    }

    @Test
    public void selectedChannelPlaysOverUdtThroughTheRelay() throws Exception {
        BoxChannelActivity main = mainScreen(false);
        CdnPlayer player = playerOf(main);
        String address = relay(player, null);
        assertTrue(address.startsWith("http://127.0.0.1:"));
        assertEquals(View.INVISIBLE, ((TextView) main.findViewById(R.id.info_text_view)).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.video_buffering_mask).getVisibility());
        assertServes(address, "1.0", "news-hd");
        // UDT requests are logged with a UDT suffix, which shows the transport chosen.
        assertTrue(requests().contains("news-hd UDT"));

        click(main, 1);
        TextView info = main.findViewById(R.id.info_text_view);
        // While switching, the info view shows the number, the name and the loading text over a
        // visible buffering mask; both hide once the new relay serves sport-sd.
        assertEquals("2 Sport Two\n" + main.getString(R.string.text_video_loading), info.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.video_buffering_mask).getVisibility());
        assertServes(relay(player, address), "1.1", "sport-sd");
        assertEquals(View.INVISIBLE, info.getVisibility());
    }

    @Test
    public void anotherChannelAfterPauseShutsThePausedRelay() throws Exception {
        BoxChannelActivity main = mainScreen(false);
        CdnPlayer player = playerOf(main);
        URL paused = new URL(relay(player, null));
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        click(main, 1);
        relay(player, paused.toString());
        // A refused connection to the old relay's port shows that it was shut once the new relay
        // was prepared.
        try (Socket stale = new Socket(paused.getHost(), paused.getPort())) {
            fail("the paused channel's relay still listens");
        } catch (ConnectException expected) {
            // it was shut down
        }
    }

    /** The body that the proxy on port 8128 serves an HTTP/1.0 client; given ended, the client reads nothing until it counts down. */
    private static byte[] relayedBody(int upstreamPort, String header, CountDownLatch ended) throws Exception {
        try (Socket client = new Socket()) {
            // A small receive buffer keeps this client from draining the proxy quickly while it
            // waits for ended.
            client.setReceiveBufferSize(4096);
            client.connect(new InetSocketAddress("127.0.0.1", 8128));
            client.setSoTimeout(20000);
            // The request line names the absolute upstream URL, as to a forward proxy, and the
            // extra header goes before the blank line.
            String request = "GET http://127.0.0.1:" + upstreamPort + "/live/s.ts HTTP/1.0\r\n" + header;
            // A second request on the connection, which is not served, leaves the first as it was.
            client.getOutputStream().write((request + "\r\n" + request + "Range: bytes=0-\r\n\r\n").getBytes());
            if (ended != null) {
                assertTrue(ended.await(20, TimeUnit.SECONDS));
                Thread.sleep(500); // the proxy reads the end while most of the stream is still buffered
            }
            // readAllBytes returns only once the proxy closes the connection; ISO-8859-1 maps each
            // byte to one char, so the body converts back unchanged.
            String reply = new String(client.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(reply.substring(0, Math.min(reply.length(), 40)), reply.startsWith("HTTP/1.1 200 OK\r\n"));
            int end = reply.indexOf("\r\n\r\n");
            assertFalse(reply.substring(0, end), reply.substring(0, end).contains("chunked"));
            return reply.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void proxyServesAnEndedStreamWholeToHttp10Clients() throws Exception {
        Process sender = new ProcessBuilder(new File(System.getProperty("cloudtv.native.dir", "target/native"), "udtsend").getPath()).start();
        int udtPort = Integer.parseInt(new BufferedReader(new InputStreamReader(sender.getInputStream())).readLine());
        // 300 packets go over UDT and 45000 packets, 8,460,000 bytes, over TCP.
        byte[] udtStream = IptvStandIn.packets("short", 0, 300);
        try (OutputStream out = sender.getOutputStream()) {
            out.write(udtStream);
        }
        byte[] tcpStream = IptvStandIn.packets("long", 0, 45000);
        CountDownLatch tcpSent = new CountDownLatch(1);
        // An upstream that gives the UDT server port as a range, and sends the long stream over TCP.
        com.sun.net.httpserver.HttpServer upstream = com.sun.net.httpserver.HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        upstream.createContext("/", exchange -> {
            // A request with a Transport header gets no body, only a Transport reply naming the
            // helper's port and the next one; any other request gets the long stream, and the
            // latch is counted down once it is written.
            if (exchange.getRequestHeaders().containsKey("Transport")) {
                exchange.getResponseHeaders().set("Transport", "RTP/UDT4/UDP;unicast;server_port=" + udtPort + "-" + (udtPort + 1));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, tcpStream.length);
                exchange.getResponseBody().write(tcpStream);
                tcpSent.countDown();
            }
            exchange.close();
        });
        upstream.start();
        ProxyServer proxy = new ProxyServer(null, 8128, 2 * 1024 * 1024, RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath(),
                20L * 1024 * 1024, 3000L, 2L * 1024 * 1024);
        try {
            // Without X-TRANSPORT-LAYER the proxy is expected to relay the short UDT stream; with
            // TCP it relays the long one, and the client reads only after tcpSent.
            assertArrayEquals(udtStream, relayedBody(upstream.getAddress().getPort(), "", null));
            assertArrayEquals(tcpStream, relayedBody(upstream.getAddress().getPort(), "X-TRANSPORT-LAYER: TCP\r\n", tcpSent));
        } finally {
            // Shutting down in finally frees port 8128 even when an assertion fails.
            proxy.shutdown();
            upstream.stop(0);
            sender.destroy();
        }
    }

    @Test
    public void settingsRoundTripSwitchesTheRelayToTcp() throws Exception {
        BoxChannelActivity main = mainScreen(false);
        CdnPlayer player = playerOf(main);
        String udtRelay = relay(player, null);
        assertServes(udtRelay, "1.0", "news-hd");
        assertEquals("news-hd UDT", requests().get(requests().size() - 1));
        // Settings opens for a result; the test starts it with the same intent, sets TRANSPORT to
        // TCP, and returns RESULT_CANCELED, after which a new relay must serve news-hd.
        main.findViewById(R.id.textview_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        Activity settings = start(SettingActivity.class, intent);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("TRANSPORT")).setValue("TCP");
        settings.finish();
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);

        assertServes(relay(player, udtRelay), "1.0", "news-hd");
        // The last request has no UDT suffix, so the stream now comes over TCP.
        assertEquals("news-hd", requests().get(requests().size() - 1));
    }

    @Test
    public void lowBitratePicksLowDefinitionFirst() {
        // With mainScreen(true), news-ld is requested and news-hd never is.
        BoxChannelActivity main = mainScreen(true);
        relay(playerOf(main), null);
        assertTrue(requests().contains("news-ld"));
        assertFalse(requests().contains("news-hd"));
    }

    @Test
    public void movedStreamIsFollowedAndForbiddenOneIsReported() throws Exception {
        BoxChannelActivity main = mainScreen(false);
        CdnPlayer player = playerOf(main);
        String first = relay(player, null);
        // Row 2's stream is still served as movie-hd, so the move was followed; row 3 is refused,
        // and the info view shows text_http_forbidden.
        click(main, 2);
        assertServes(relay(player, first), "1.0", "movie-hd");

        click(main, 3);
        TextView info = main.findViewById(R.id.info_text_view);
        waitFor("the forbidden text", () -> main.getString(R.string.text_http_forbidden).equals(info.getText().toString()));
        assertEquals(View.VISIBLE, info.getVisibility());
    }

    @Test
    public void unknownIdIsSkippedAndRevokedTokenRenewed() throws Exception {
        BoxChannelActivity main = mainScreen(false);
        CdnPlayer player = playerOf(main);
        String first = relay(player, null);
        step(1000); // the debounced switch asks the stream map of the number "1", which the server does not know
        // With the tokens revoked, sport-sd can be served only after a new token is obtained.
        standIn.revokeTokens();
        click(main, 1);
        assertServes(relay(player, first), "1.0", "sport-sd");
    }

    @Test
    public void cdnNodeResolvesTheStreamWhenInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installing the package and binding its intent to the service's binder lets the app find
        // and bind the node.
        PackageInfo node = new PackageInfo();
        node.packageName = "um.cdn.link8";
        shadowOf(app.getPackageManager()).installPackage(node);
        um.cdn.link8.NodeService service = new um.cdn.link8.NodeService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("um.cdn.link8.NodeService").setPackage("um.cdn.link8"),
                new ComponentName("um.cdn.link8", "um.cdn.link8.NodeService"), service.onBind(null));

        BoxChannelActivity main = mainScreen(false);
        CdnPlayer player = playerOf(main);
        waitFor("the node to resolve the stream", () -> player.isPlaying());
        // The node resolves the stream, so no relay is made and Relay.address stays null; the
        // service records start and resolve with the server's URL, and stop once the activities
        // finish.
        assertNull(Relay.address(player));
        assertEquals(Arrays.asList("start", "resolve " + standIn.baseUrl() + "/live/news-hd.ts"), service.calls);
        finishAll();
        assertEquals("stop", service.calls.get(2));
    }
}
