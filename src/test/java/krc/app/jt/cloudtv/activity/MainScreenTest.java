/*
 * Exercises BoxChannelActivity after a finished sync: zapping keys, typed channel numbers, play
 * and pause keys, the adult-channel password, menu auto-hide, the program guide, the exit dialog
 * and the debug file. Helpers send a key and then step, read the current channel from the chnNo
 * preference, and wait for the player or for a password dialog with a given title. As the
 * assertions show, row 0 is c-news-51, row 1 c-sport-77 and row 4 the adult channel c-night-42.
 */
package krc.app.jt.cloudtv.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static krc.app.jt.cloudtv.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gv.cloudtvbox.R;
import krc.app.jt.cloudtv.db.IpTVContentProvider;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends WithStandIn {
    /**
     * Calls onKeyDown directly rather than dispatching, with the meta state as the last KeyEvent
     * argument so Ctrl can be held, then calls step(20) before the caller asserts.
     */
    private static void key(BoxChannelActivity main, int code, int meta) {
        main.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
        step(20);
    }

    /**
     * Null until the activity has stored a channel id.
     */
    private static String playing() {
        return prefs().getString("chnNo", null);
    }

    private static BoxChannelActivity playingMainScreen() {
        BoxChannelActivity main = mainScreen(false);
        waitFor("the first channel to play", () -> main.player.isPlaying());
        return main;
    }

    /**
     * Matching the title tells the first-time setup dialog from the password check, since either
     * may be the latest AlertDialog.
     */
    private static AlertDialog passwordDialog(BoxChannelActivity main, int title) {
        waitFor("the password dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && main.getString(title).equals(shadowOf(latestDialog()).getTitle().toString()));
        return latestDialog();
    }

    /** Clicks a channel that needs no password and waits until it plays. */
    private static void watch(BoxChannelActivity main, int position) {
        click(main, position);
        waitFor("the channel to play", () -> main.player.isPlaying());
    }

    /**
     * The dialog's view is expected to be the EditText itself; wrapping it in a layout would make
     * this cast fail.
     */
    private static void type(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
    }

    @Test
    public void zappingStepsAndWraps() {
        BoxChannelActivity main = playingMainScreen();
        // Starting on c-news-51 at row 0, channel down wraps to c-night-42 in the last row,
        // channel up returns to news, and MEDIA_NEXT moves forward to sport.
        key(main, KeyEvent.KEYCODE_CHANNEL_DOWN, 0);
        assertEquals("c-night-42", playing());
        key(main, KeyEvent.KEYCODE_CHANNEL_UP, 0);
        assertEquals("c-news-51", playing());
        key(main, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        assertEquals("c-sport-77", playing());
        // Ctrl with DPAD_DOWN zaps back to news; the test then waits for the menu to hide before
        // an unmodified DPAD_UP, which moves forward to c-sport-77 and checks row 1.
        key(main, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_CTRL_ON);
        assertEquals("c-news-51", playing());
        waitFor("the menu to hide", () -> !main.menuLayout.isShown());
        key(main, KeyEvent.KEYCODE_DPAD_UP, 0);
        assertEquals("c-sport-77", playing());
        assertEquals(1, main.channelListFragment.getListView().getCheckedItemPosition());
    }

    @Test
    public void emptyChannelListNeitherZapsNorReplaysAfterSettings() {
        // The intent that the sync would send is kept and the channel table emptied before the
        // main screen starts, so the activity starts with no channels.
        Intent intent = nextIntent(launch(false), BoxChannelActivity.class);
        RuntimeEnvironment.getApplication().getContentResolver().delete(IpTVContentProvider.CAT_CHANNELS_URI, null, null);
        BoxChannelActivity main = start(BoxChannelActivity.class, intent);
        key(main, KeyEvent.KEYCODE_CHANNEL_UP, 0);
        main.findViewById(R.id.textview_setting).performClick();
        // Coming back from settings with RESULT_CANCELED must not replay anything, so no channel
        // id is ever stored.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(playing());
    }

    @Test
    public void typedNumberSelectsThatChannel() {
        BoxChannelActivity main = playingMainScreen();
        // The digit shows at once in the visible info view; after a delay the view hides and
        // channel number 3, c-movie-09, plays.
        key(main, KeyEvent.KEYCODE_3, 0);
        assertEquals("3", main.playerInfoView.getText().toString());
        assertEquals(View.VISIBLE, main.playerInfoView.getVisibility());
        waitFor("channel 3", () -> "c-movie-09".equals(playing()));
        assertNotEquals(View.VISIBLE, main.playerInfoView.getVisibility());

        // With five channels, 9 is out of range: Enter clears the typed text and c-movie-09 keeps
        // playing.
        key(main, KeyEvent.KEYCODE_9, 0);
        key(main, KeyEvent.KEYCODE_ENTER, 0);
        step(200);
        assertEquals("", main.playerInfoView.getText().toString());
        assertEquals("c-movie-09", playing());
    }

    @Test
    public void adultPasswordIsSetOnceAndThenNotAskedAgain() {
        BoxChannelActivity main = playingMainScreen();
        // With no ADULT_PASSWORD stored, clicking row 4 opens the setup dialog; declining it shows
        // the cancelled text and stores nothing.
        click(main, 4);
        press(passwordDialog(main, R.string.text_adult_password_setup), BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.text_adult_password_setup_cancelled), main.infoText.getText().toString());
        assertFalse(prefs().contains("ADULT_PASSWORD"));

        // Going back to row 0 between attempts makes each click on row 4 a fresh selection.
        watch(main, 0);
        click(main, 4);
        AlertDialog setup = passwordDialog(main, R.string.text_adult_password_setup);
        type(setup, "2468");
        press(setup, BUTTON_POSITIVE);
        assertEquals("2468", prefs().getString("ADULT_PASSWORD", null));
        waitFor("the adult channel to play", () -> standIn.streamRequests().contains("night-sd"));

        watch(main, 0);
        // Once a password is set, no new dialog appears: the latest dialog is the same object
        // after row 4 is clicked, and the night channel plays.
        AlertDialog before = latestDialog();
        click(main, 4);
        step(200);
        assertSame(before, latestDialog());
        assertEquals("c-night-42", playing());
    }

    @Test
    public void storedAdultPasswordIsChecked() {
        // With a password already stored, the check dialog titled text_adult_password opens
        // instead of setup.
        prefs().edit().putString("ADULT_PASSWORD", "1357").commit();
        BoxChannelActivity main = playingMainScreen();
        click(main, 4);
        AlertDialog wrong = passwordDialog(main, R.string.text_adult_password);
        type(wrong, "0000");
        press(wrong, BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.home_dialog_pw_error), main.infoText.getText().toString());
        assertFalse(main.adultVerified);

        watch(main, 0);
        click(main, 4);
        // Declining the check gives the same error text as a wrong password.
        press(passwordDialog(main, R.string.text_adult_password), BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.home_dialog_pw_error), main.infoText.getText().toString());

        watch(main, 0);
        click(main, 4);
        AlertDialog right = passwordDialog(main, R.string.text_adult_password);
        type(right, "1357");
        press(right, BUTTON_POSITIVE);
        assertTrue(main.adultVerified);
        waitFor("the adult channel to play", () -> standIn.streamRequests().contains("night-sd"));
    }

    @Test
    public void playbackKeysPauseAndResume() {
        BoxChannelActivity main = playingMainScreen();
        // MEDIA_PAUSE pauses and shows the paused text, P resumes and hides it, R and S each leave
        // the player stopped, and MEDIA_PLAY_PAUSE starts it again.
        key(main, KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
        assertFalse(main.player.isPlaying());
        assertEquals(main.getString(R.string.text_player_paused), main.infoText.getText().toString());
        assertEquals(View.VISIBLE, main.infoText.getVisibility());
        key(main, KeyEvent.KEYCODE_P, 0);
        assertTrue(main.player.isPlaying());
        assertEquals(View.INVISIBLE, main.infoText.getVisibility());
        key(main, KeyEvent.KEYCODE_R, 0);
        assertFalse(main.player.isPlaying());
        key(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        assertTrue(main.player.isPlaying());
        key(main, KeyEvent.KEYCODE_S, 0);
        assertFalse(main.player.isPlaying());
    }

    @Test
    public void menuHidesAfterFiveSecondsAndComesBack() {
        BoxChannelActivity main = playingMainScreen();
        // The menu shows at start and hides on its own; DPAD_RIGHT brings it back, and each click
        // on the video surface toggles it.
        assertTrue(main.menuLayout.isShown());
        waitFor("the menu to hide", () -> !main.menuLayout.isShown());
        key(main, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        assertTrue(main.menuLayout.isShown());
        main.surfaceView.performClick();
        assertFalse(main.menuLayout.isShown());
        main.surfaceView.performClick();
        assertTrue(main.menuLayout.isShown());
        // Calling the focus listener with false stands for the list losing focus, which should dim
        // it to half opacity.
        main.channelListFragment.getListView().getOnFocusChangeListener().onFocusChange(main.channelListFragment.getListView(), false);
        assertEquals(0.5f, main.channelListFragment.getListView().getAlpha(), 0.001f);
    }

    @Test
    public void guideShowsTheSelectedChannelsPrograms() {
        BoxChannelActivity main = playingMainScreen();
        // Row 0's guide starts with Evening News and has two entries; selecting row 1 swaps in a
        // single entry, Football Live.
        waitFor("channel 1's guide", () -> "Evening News".equals(firstShow(main)));
        assertEquals(2, main.channelDetailFragment.getListView().getAdapter().getCount());
        click(main, 1);
        waitFor("channel 2's guide", () -> "Football Live".equals(firstShow(main)));
        assertEquals(1, main.channelDetailFragment.getListView().getAdapter().getCount());
    }

    /**
     * Returns null while the guide adapter is missing or empty, so waitFor keeps polling;
     * otherwise it builds row 0 and reads text1, so the row layout must contain
     * android.R.id.text1.
     */
    private static String firstShow(BoxChannelActivity main) {
        ListAdapter guide = main.channelDetailFragment.getListView().getAdapter();
        if (guide == null || guide.isEmpty()) {
            return null;
        }
        View row = guide.getView(0, null, main.channelDetailFragment.getListView());
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void exitConfirmedClosesAndShutsDown() throws Exception {
        BoxChannelActivity main = playingMainScreen();
        // Back asks the text_exit_q question; confirming finishes the activity, and after
        // finishAll the player field has been cleared.
        key(main, KeyEvent.KEYCODE_BACK, 0);
        AlertDialog exit = latestDialog();
        assertEquals(main.getString(R.string.text_exit_q), dialogText(exit));
        press(exit, BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        finishAll();
        assertNull(main.player);
        // Binding port 8128 throws if anything still listens there, so the test passes only if the
        // port was released on shutdown.
        new ServerSocket(8128).close();
    }

    @Test
    public void debugFileTurnsOnDebugLogging() throws Exception {
        // The file named debug must be in the cache directory before the main screen starts; it
        // sets the debug flag and the root java.util.logging logger to ALL.
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "debug").createNewFile();
        BoxChannelActivity main = mainScreen(false);
        assertTrue(main.debug);
        assertEquals(Level.ALL, LogManager.getLogManager().getLogger("").getLevel());
    }
}
