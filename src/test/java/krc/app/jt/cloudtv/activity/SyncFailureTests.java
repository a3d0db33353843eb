/*
 * Runs three Robolectric classes as one JUnit suite, each setting up its own server before
 * sign-in: none at all, one that refuses the app's client, and one that grants no plan.
 * errorDialog waits for the app's error AlertDialog, and each test compares its message with the
 * app's string resources.
 */
package krc.app.jt.cloudtv.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static krc.app.jt.cloudtv.activity.AppDriver.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.robolectric.RobolectricTestRunner;

import app.iptv.cloudtv.IpTVApplication;
import gv.cloudtvbox.R;

/**
 * Sign-in and plan outcomes that need a server of their own: each class points the app at one.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({SyncFailureTests.ServerDown.class, SyncFailureTests.SignInRefused.class, SyncFailureTests.NoPlan.class})
public class SyncFailureTests {

    /** The dialog that InitTaskListener.onError shows; the loading dialog and the progress bar are ProgressDialogs. */
    static AlertDialog errorDialog() {
        // ProgressDialog is an AlertDialog subclass, so the instanceof test is what stops the
        // loading dialog and progress bar from matching; the text and button checks wait until the
        // dialog is fully built.
        waitFor("the error dialog", () -> latestDialog() != null && !(latestDialog() instanceof ProgressDialog)
                && latestDialog().isShowing() && dialogText(latestDialog()) != null
                && latestDialog().getButton(BUTTON_POSITIVE) != null);
        return latestDialog();
    }

    @RunWith(RobolectricTestRunner.class)
    public static class ServerDown {
        @BeforeClass
        public static void server() throws Exception {
            // This class starts no server and so has nothing to stop; only the activities are
            // finished after each test.
            pointAtClosedPort();
        }

        @After
        public void finish() {
            finishAll();
        }

        @Test
        public void showsServerUnavailableAndConfirmCloses() {
            InitBoxChannelActivity init = launch(false);
            AlertDialog dialog = errorDialog();
            assertEquals(init.getString(R.string.text_server_unavailable), dialogText(dialog));
            // Confirming the error closes the sign-in screen and is expected to set killOnDestroy.
            press(dialog, BUTTON_POSITIVE);
            assertTrue(init.isFinishing());
            assertTrue(init.killOnDestroy);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class SignInRefused extends WithStandIn {
        /** Hides WithStandIn's start: this server refuses the app's client. */
        @BeforeClass
        public static void startServer() throws Exception {
            // JUnit runs only this same-named method and not the parent's, so no plan is granted;
            // the inherited stopServer and finishActivities still run.
            standIn = startStandIn();
            standIn.revokeClient();
        }

        @Test
        public void showsTheAuthTextWithTheMac() {
            InitBoxChannelActivity init = launch(false);
            String mac = ((IpTVApplication) init.getApplication()).getCloudAuth().getUsername();
            // The refusal text is followed by a newline, MAC: and the CloudAuth username.
            assertEquals(init.getString(R.string.text_auth_exception) + "\nMAC: " + mac, dialogText(errorDialog()));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class NoPlan extends WithStandIn {
        /** Hides WithStandIn's start: this server grants no plan. */
        @BeforeClass
        public static void startServer() throws Exception {
            // Same start as the parent's, minus grantPlan(null).
            standIn = startStandIn();
        }

        @Test
        public void showsTheNoPlanTextAndPlaysNothing() {
            BoxChannelActivity main = mainScreen(false);
            String id = ((IpTVApplication) main.getApplication()).getCloudAuth().getUsername();
            // The info text joins text_no_sn_box, a newline, then text_device_id and a colon
            // before the username.
            assertEquals(main.getString(R.string.text_no_sn_box) + "\n" + main.getString(R.string.text_device_id) + ":" + id,
                    main.infoText.getText().toString());
            assertEquals(View.VISIBLE, main.infoText.getVisibility());
            // Without a plan, clicking a channel must neither play nor request any stream, even
            // after step(1000).
            click(main, 1);
            step(1000);
            assertFalse(main.player.isPlaying());
            assertTrue(standIn.streamRequests().isEmpty());
        }
    }
}
