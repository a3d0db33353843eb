/*
 * Runs the app end to end for a person to read rather than to assert: it starts the server,
 * accepts the Standard bitrate, follows sign-in to the main screen, and prints the dialogs,
 * sign-in texts, footer, channel rows, player source and stream requests. The class does not
 * extend WithStandIn, so it has its own server and tears the activities and server down at the end
 * of its one test rather than in an @After method.
 */
package krc.app.jt.cloudtv.activity;

import static krc.app.jt.cloudtv.activity.AppDriver.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.IptvStandIn;
import unnamed.Relay;

/**
 * The app's start here: the stand-in server on 127.0.0.1, then LaunchActivity in Robolectric,
 * taking the Standard bitrate as a user would and printing what each screen shows. Run it with
 * mvn test -Dtest=StartCloudTv (the test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartCloudTv {

    /**
     * Started without grantPlan, unlike WithStandIn's server, so the device gets no plan here.
     */
    private static IptvStandIn standIn;

    @BeforeClass
    public static void startServer() throws Exception {
        standIn = startStandIn();
    }

    @Test
    public void launchAndShow() throws Exception {
        System.out.println("Stand-in server: " + standIn.baseUrl() + " (cloudtv.server; it grants no plan)");

        LaunchActivity launch = start(LaunchActivity.class, null);
        AlertDialog bitrate = latestDialog();
        System.out.println("[Launch] " + dialogText(bitrate) + "  [" + bitrate.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + "] [" + bitrate.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]  -> Standard");
        press(bitrate, DialogInterface.BUTTON_POSITIVE);

        InitBoxChannelActivity init = next(launch, InitBoxChannelActivity.class);
        System.out.println("[Sign-in] " + init.getString(gv.cloudtvbox.R.string.text_init_auth));
        // Waits only until the progress dialog exists, not until it shows, before printing the
        // second sign-in text.
        waitFor("the progress bar", () -> init.waitDialog != null);
        System.out.println("[Sign-in] " + init.getString(gv.cloudtvbox.R.string.text_init_data) + " (progress bar)");
        BoxChannelActivity main = mainScreenFrom(init);
        // The update dialog must be showing before the screen is read, and step(1000) runs before
        // the main screen is printed.
        waitFor("the update check", () -> latestDialog() != null && latestDialog().isShowing());
        step(1000);

        System.out.println("[Main screen] info text: " + visibleText(main.infoText));
        System.out.println("[Main screen] footer: " + ((TextView) main.findViewById(gv.cloudtvbox.R.id.textview_footer)).getText());
        ListView channels = main.channelListFragment.getListView();
        for (int i = 0; i < channels.getAdapter().getCount(); i++) {
            // Each channel row view is expected to be a TextView itself.
            TextView row = (TextView) channels.getAdapter().getView(i, null, channels);
            System.out.println("[Main screen] channel row: " + row.getText());
        }
        // Relay.address gives null when the player was handed no stream, which the printout
        // reports in place of a source.
        String source = Relay.address(main.player);
        System.out.println("[Player] " + (source == null ? "nothing plays: the media player was given no stream"
                : "media player data source " + source + (main.player.isPlaying() ? ", playing" : ", not playing")));
        System.out.println("[Main screen] stream requests at the stand-in: " + standIn.streamRequests());
        AlertDialog update = latestDialog();
        System.out.println("[Update dialog] " + dialogText(update));
        // The update dialog is declined before the activities are finished and the server stopped.
        press(update, DialogInterface.BUTTON_NEGATIVE);

        finishAll();
        standIn.stop();
    }

    private static String visibleText(TextView view) {
        // Newlines become spaces so multi-line info text prints on one line; any visibility other
        // than VISIBLE prints as (hidden).
        return view.getVisibility() == View.VISIBLE ? view.getText().toString().replace('\n', ' ') : "(hidden)";
    }
}
