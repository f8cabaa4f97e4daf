/*
 * Exercises MyPopupWindow's update flow over a started MainWebViewActivity. The start button
 * queues a DownloadManager request. The test then does the download manager's work itself: it
 * copies the APK from the backend to the request's destination and sets the request's byte counts.
 * The popup's progress polls turn those counts into the button text. An ACTION_DOWNLOAD_COMPLETE
 * broadcast carrying the popup's download id then leads either to an install intent through the
 * download FileProvider or, when no file exists, to a failure toast. Other tests check that the
 * receiver and the progress polls stop.
 */
package com.mf.loverunning.util;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.mf.loverunning.R;
import com.mf.loverunning.TestSupport;
import com.mf.loverunning.activity.MainWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Update popup: DownloadManager download played by the test, then install or failure toast. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePopupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String apkUrl = ConfigUtil.ServiceHost + "/download/app.apk";

    /**
     * Opens the popup and checks that it shows with the forced flag it was given.
     */
    private MyPopupWindow show(boolean forced) {
        PreferenceUtils.setPrefBoolean(app, ConfigUtil.FIRSTLOGIN, false);
        Activity shell = Robolectric.buildActivity(MainWebViewActivity.class).setup().get();
        MyPopupWindow popup = new MyPopupWindow(shell);
        popup.showPopw2(apkUrl, forced, "fixes", "2.0");
        assertTrue(popup.isShowing());
        assertEquals(forced, popup.isForced());
        return popup;
    }

    private static Button button(MyPopupWindow popup) {
        // popwView2 is the popup's private view, reached by reflection to find its start button.
        return ((View) ReflectionHelpers.getField(popup, "popwView2")).findViewById(R.id.bt_start_update);
    }

    private void downloadComplete(MyPopupWindow popup) {
        // The broadcast carries the popup's mDownloadingId so its receiver takes it for this
        // download; the idle delivers it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, popup.mDownloadingId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the download with the popup's button and plays the download manager's work. As on a
     * device, the public Download folder lies under the external storage root the FileProvider's
     * external-path names; and roots an earlier test's FileProvider cached are dropped.
     */
    private File download(MyPopupWindow popup) throws Exception {
        TestSupport.backend();
        File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(publicDownloads.getParentFile().toPath());
        TestSupport.resetFileProvider();
        Button button = button(popup);
        button.performClick();
        // Right after the click the button shows the zero percent text, formatted as "00%".
        assertEquals(app.getString(R.string.downloading, "00%"), button.getText().toString());
        // Fetch the file to the request's destination and report it.
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // getRequest finds the request by the id the popup kept, and Shadow.extract gives the
        // shadow that exposes its URI and destination.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(dm).getRequest(popup.mDownloadingId));
        assertEquals(apkUrl, request.getUri().toString());
        File dest = new File(request.getDestination().getPath());
        try (InputStream in = new URL(apkUrl).openStream()) {
            Files.copy(in, dest.toPath());
        }
        // The total and the bytes so far are set equal, so the next progress check reads 100%.
        request.setTotalSize(dest.length());
        request.setBytesSoFar(dest.length());
        return dest;
    }

    private void assertInstalls() {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI from the app's download FileProvider, not as a
        // file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.mf.loverunning.downloadFileProvider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/Download/app.apk"));
    }

    @Test
    public void optionalUpdateDownloadsAndInstalls() throws Exception {
        MyPopupWindow popup = show(false);
        File dest = download(popup);
        // Advancing the looper clock by 4 s lets the queued progress checks run and read the
        // finished sizes.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.downloading, "100%"), button(popup).getText().toString());
        downloadComplete(popup);
        assertInstalls();
        // 65536 = 64 × 1024, the backend's whole body.
        assertEquals(65536, dest.length());
    }

    @Test
    public void downloadDoneBeforeAnyPollInstallsAndLetsGoOfItsReceiver() throws Exception {
        MyPopupWindow popup = show(false);
        download(popup);
        downloadComplete(popup);
        assertInstalls();
        // A download that completes before any poll still installs, and afterwards no receiver is
        // left for ACTION_DOWNLOAD_COMPLETE.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    @Test
    public void closingDuringTheDownloadStopsThePolls() {
        MyPopupWindow popup = show(false);
        button(popup).performClick();
        ((View) ReflectionHelpers.getField(popup, "popwView2")).findViewById(R.id.iv_update_colse).performClick();
        // After the close button, no progressChecker callback stays queued on the popup's handler.
        assertFalse(popup.handler.hasCallbacks(ReflectionHelpers.getField(popup, "progressChecker")));
    }

    @Test
    public void forcedUpdateWithoutFileToastsFailure() {
        MyPopupWindow popup = show(true);
        // The download is never played, so no file exists at the destination when the completion
        // arrives.
        button(popup).performClick();
        downloadComplete(popup);
        assertEquals(app.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
        // A failure shows the download_fail toast and starts no install.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
