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
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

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
        waitFor("the media player to be prepared", () -> player.isPlaying() && Relay.address(player) != null
                && !Relay.address(player).equals(before));
        return Relay.address(player);
    }

    private static void assertServes(String address, String version, String stream) throws Exception {
        byte[] body = new byte[188 * 40];
        String[] head = Relay.headAndBody(address, version, body);
        assertEquals("HTTP/1.1 200 OK", head[0]);
        if (!"1.0".equals(version)) {
            assertTrue(head[1], Integer.parseInt(head[1], 16) > 0);
            int chunk = Integer.parseInt(head[1], 16);
            body = Arrays.copyOf(body, Math.min(chunk, body.length) / 188 * 188);
        }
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
        assertTrue(requests().contains("news-hd UDT"));

        click(main, 1);
        TextView info = main.findViewById(R.id.info_text_view);
        assertEquals("2 Sport Two\n" + main.getString(R.string.text_video_loading), info.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.video_buffering_mask).getVisibility());
        assertServes(relay(player, address), "1.1", "sport-sd");
        assertEquals(View.INVISIBLE, info.getVisibility());
    }

    @Test
    public void settingsRoundTripSwitchesTheRelayToTcp() throws Exception {
        BoxChannelActivity main = mainScreen(false);
        CdnPlayer player = playerOf(main);
        String udtRelay = relay(player, null);
        assertServes(udtRelay, "1.0", "news-hd");
        assertEquals("news-hd UDT", requests().get(requests().size() - 1));
        main.findViewById(R.id.textview_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        Activity settings = start(SettingActivity.class, intent);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("TRANSPORT")).setValue("TCP");
        settings.finish();
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);

        assertServes(relay(player, udtRelay), "1.0", "news-hd");
        assertEquals("news-hd", requests().get(requests().size() - 1));
    }

    @Test
    public void lowBitratePicksLowDefinitionFirst() {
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
        standIn.revokeTokens();
        click(main, 1);
        assertServes(relay(player, first), "1.0", "sport-sd");
    }

    @Test
    public void cdnNodeResolvesTheStreamWhenInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo node = new PackageInfo();
        node.packageName = "um.cdn.link8";
        shadowOf(app.getPackageManager()).installPackage(node);
        um.cdn.link8.NodeService service = new um.cdn.link8.NodeService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("um.cdn.link8.NodeService").setPackage("um.cdn.link8"),
                new ComponentName("um.cdn.link8", "um.cdn.link8.NodeService"), service.onBind(null));

        BoxChannelActivity main = mainScreen(false);
        CdnPlayer player = playerOf(main);
        waitFor("the node to resolve the stream", () -> player.isPlaying());
        assertNull(Relay.address(player));
        assertEquals(Arrays.asList("start", "resolve " + standIn.baseUrl() + "/live/news-hd.ts"), service.calls);
        finishAll();
        assertEquals("stop", service.calls.get(2));
    }
}
