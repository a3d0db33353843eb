package krc.app.jt.cloudtv.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.IptvStandIn;
import unnamed.CdnPlayer;

/**
 * Drives the app in Robolectric as its user and its device would: starts the stand-in server,
 * presses dialog buttons, lets the main looper and the clock run, and creates the video surface.
 */
public class AppDriver {
    static final List<ActivityController<?>> controllers = new ArrayList<>();

    /** Starts the stand-in and points the setting cloudtv.server at it; call before the app is created. */
    public static IptvStandIn startStandIn() throws Exception {
        IptvStandIn standIn = new IptvStandIn();
        System.setProperty("cloudtv.server", standIn.baseUrl());
        return standIn;
    }

    /** Points cloudtv.server at a port of this machine where nothing listens. */
    public static void pointAtClosedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("cloudtv.server", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    /** The app's preferences, where the main screen keeps the channel and the adult password. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("IPTV_SAHRED", 0);
    }

    /** Runs the main looper, 20 ms of its clock at a time, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            step(20);
        }
    }

    /** Lets the main looper's clock and the real clock run for this many milliseconds. */
    public static void step(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static String dialogText(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        step(20);
    }

    /** Waits for the activity to start the next one, and returns its intent. */
    public static Intent nextIntent(Activity from, Class<?> type) {
        Intent[] intent = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return intent[0];
    }

    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(type, nextIntent(from, type));
    }

    /**
     * Starts the main screen that the sign-in screen opens. The device creates the video surface,
     * and with it the media player, as soon as the screen is created.
     */
    public static BoxChannelActivity mainScreenFrom(InitBoxChannelActivity init) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 50));
        ActivityController<BoxChannelActivity> controller =
                Robolectric.buildActivity(BoxChannelActivity.class, nextIntent(init, BoxChannelActivity.class)).create();
        controllers.add(controller);
        BoxChannelActivity main = controller.get();
        for (SurfaceHolder.Callback callback : shadowOf(main.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(main.surfaceView.getHolder());
        }
        controller.start().postCreate(null).resume().visible();
        return main;
    }

    /** From the launch dialog to the sign-in screen, choosing the standard or the low bitrate. */
    public static InitBoxChannelActivity launch(boolean lowBitrate) {
        LaunchActivity launch = start(LaunchActivity.class, null);
        press(latestDialog(), lowBitrate ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
        return next(launch, InitBoxChannelActivity.class);
    }

    /** Launch, sign-in and sync, then the main screen, where the update offer is declined. */
    public static BoxChannelActivity mainScreen(boolean lowBitrate) {
        BoxChannelActivity main = mainScreenFrom(launch(lowBitrate));
        waitFor("the update offer", () -> latestDialog() != null && latestDialog().isShowing());
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        return main;
    }

    public static CdnPlayer playerOf(BoxChannelActivity main) {
        return main.player;
    }

    /** Clicks the channel row at this position, as the user does. */
    public static void click(BoxChannelActivity main, int position) {
        ListView list = main.findViewById(gv.cloudtvbox.R.id.listViewChannels);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        step(20);
    }

    /** Destroys every activity started, the main screen's player and proxy with it. */
    public static void finishAll() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already destroyed
            }
        }
        controllers.clear();
    }
}
