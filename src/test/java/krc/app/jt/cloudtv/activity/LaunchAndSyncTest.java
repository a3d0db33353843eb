/*
 * Drives the start of the app through Robolectric against the shared server from WithStandIn: the
 * bitrate dialog on LaunchActivity, the sync that lands on BoxChannelActivity, and cancelling the
 * sign-in progress bar. Each test seeds or reads the app's shared preferences through prefs() and
 * presses dialogs as a user would.
 */
package krc.app.jt.cloudtv.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static krc.app.jt.cloudtv.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.iptv.cloudtv.IpTVApplication;
import gv.cloudtvbox.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndSyncTest extends WithStandIn {
    @Test
    public void bitrateDialogStoresTheChoiceOrEndsTheApp() {
        // The low-quality flag is seeded first so that the positive button, the Standard choice,
        // is seen to remove the key rather than merely leave it unset.
        prefs().edit().putBoolean("VIDEO_QUALITY_PREFER_LOW", true).commit();
        LaunchActivity standard = start(LaunchActivity.class, null);
        press(latestDialog(), BUTTON_POSITIVE);
        assertFalse(prefs().contains("VIDEO_QUALITY_PREFER_LOW"));
        assertEquals(InitBoxChannelActivity.class.getName(), shadowOf(standard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(standard.isFinishing());

        LaunchActivity low = start(LaunchActivity.class, null);
        press(latestDialog(), BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("VIDEO_QUALITY_PREFER_LOW", false));
        assertNotNull(shadowOf(low).getNextStartedActivity());

        // Cancelling the dialog, as Back would, is expected to end the app: after step(20)
        // exitRequested is set, the activity is finishing and no next activity has been started.
        LaunchActivity back = start(LaunchActivity.class, null);
        latestDialog().cancel();
        step(20);
        assertTrue(back.exitRequested);
        assertTrue(back.isFinishing());
        assertNull(shadowOf(back).getNextStartedActivity());
    }

    @Test
    public void syncOpensTheMainScreenOnTheSavedChannel() {
        // chnNo holds the last played channel id; c-sport-77 is row 1 of the five rows, so both
        // the checked row and the sport-sd stream request follow from it.
        prefs().edit().putString("chnNo", "c-sport-77").commit();
        BoxChannelActivity main = mainScreen(false);
        ListView list = main.channelListFragment.getListView();
        assertEquals(5, list.getAdapter().getCount());
        waitFor("the saved channel to play", () -> main.player.isPlaying());
        assertEquals(1, list.getCheckedItemPosition());
        assertTrue(standIn.streamRequests().contains("sport-sd"));
        String username = ((IpTVApplication) main.getApplication()).getCloudAuth().getUsername();
        assertEquals(main.getString(R.string.footer_message, username),
                ((TextView) main.findViewById(R.id.textview_footer)).getText().toString());
        assertEquals("Family plan: all channels in HD",
                ((TextView) main.findViewById(R.id.textview_extraInfomation)).getText().toString());
    }

    @Test
    public void backOnTheProgressBarCancelsTheSyncAndCloses() {
        InitBoxChannelActivity init = launch(false);
        waitFor("the progress bar", () -> init.waitDialog != null && init.waitDialog.isShowing());
        init.waitDialog.cancel();
        waitFor("the sign-in screen to close", init::isFinishing);
        // Cancelling the progress bar is expected to set killOnDestroy and to cancel the
        // authenticator, and no next screen may be started.
        assertTrue(init.killOnDestroy);
        assertTrue(init.authenticator.isCancelled());
        assertNull(shadowOf(init).getNextStartedActivity());
    }
}
