package unnamed;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static krc.app.jt.cloudtv.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import krc.app.jt.cloudtv.activity.BoxChannelActivity;
import krc.app.jt.cloudtv.activity.WithStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateCheckTest.DeviceDownloadManager.class)
public class UpdateCheckTest extends WithStandIn {
    /** The device's DownloadManager reports the total size as -1 until the download knows it. */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            ((ShadowRequest) Shadow.extract(request)).setTotalSize(-1);
            return super.enqueue(request);
        }
    }

    private static AlertDialog offer(BoxChannelActivity main) {
        String title = main.getString(ResourceStrings.title_software_update_available);
        waitFor("the update offer", () -> latestDialog() != null && latestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        return latestDialog();
    }

    /** Accepts the offer and returns the download that it enqueued, with the progress bar shown. */
    private static ShadowDownloadManager.ShadowRequest accept(BoxChannelActivity main, AlertDialog offer) {
        press(offer, BUTTON_POSITIVE);
        assertTrue(latestDialog() instanceof ProgressDialog);
        assertTrue(latestDialog().isShowing());
        ShadowDownloadManager downloads = shadowOf(main.getSystemService(DownloadManager.class));
        DownloadManager.Request request = null;
        for (long id = 0; request == null && id < 100; id++) {
            request = downloads.getRequest(id);
        }
        return Shadow.extract(request);
    }

    @Test
    public void olderVersionIsOfferedTheUpdateAndOkDownloadsAndInstallsIt() {
        // On ethernet the check sends the address of eth0 as the device id.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        BoxChannelActivity main = mainScreenFrom(launch(false));
        AlertDialog offer = offer(main);
        assertEquals("Version 1.1: faster channel switching.", dialogText(offer));
        ShadowDownloadManager.ShadowRequest download = accept(main, offer);
        assertEquals(standIn.baseUrl() + "/software/files/cloudtvbox-1.1.apk", download.getUri().toString());

        download.setTotalSize(65536);
        download.setBytesSoFar(65536);
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent[] install = new Intent[1];
        waitFor("the installer", () -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(download.getDestination(), install[0].getData());
    }

    @Test
    public void failedDownloadsShowTheirDialogs() {
        BoxChannelActivity main = mainScreen(false);
        ApkDownloader downloader = new ApkDownloader(main, standIn.baseUrl() + "/software/api/check");
        downloader.start();
        ShadowDownloadManager.ShadowRequest download = accept(main, offer(main));
        download.setStatus(DownloadManager.STATUS_FAILED);
        String error = main.getString(ResourceStrings.unhandled_error_message, 0);
        waitFor("the error dialog", () -> error.equals(dialogText(latestDialog())));
        assertEquals(main.getString(ResourceStrings.title_error), String.valueOf(shadowOf(latestDialog()).getTitle()));

        Message.obtain(downloader.mainHandler, 401, 1006, 0).sendToTarget();
        step(20);
        assertEquals(main.getString(ResourceStrings.insufficient_space_message), dialogText(latestDialog()));
        press(latestDialog(), BUTTON_POSITIVE);
        assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void currentVersionIsOfferedNothing() throws Exception {
        BoxChannelActivity main = mainScreen(false);
        AlertDialog before = latestDialog();
        PackageInfo current = main.getPackageManager().getPackageInfo(main.getPackageName(), 0);
        current.versionCode = 2;
        new ApkDownloader(main, standIn.baseUrl() + "/software/api/check", current).start();
        step(1500);
        assertSame(before, latestDialog());
    }
}
