/*
 * Drives four screens through their public entry points: onboarding pages, a push notification
 * being opened, a scan result, and an APK download. Each test builds the activity or sends the
 * broadcast, idles the main looper, and then reads the started intents and view state from
 * Robolectric shadows. The download test needs the backend from TestSupport to serve the file.
 */
package com.mf.loverunning.activity;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mf.loverunning.R;
import com.mf.loverunning.TestSupport;
import com.mf.loverunning.util.ConfigUtil;
import com.mf.loverunning.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding, push opened, scan result and APK download. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Each test gets a fresh application, so FIRSTLOGIN starts unset.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static int dot(Activity a, int id) {
        // Returns the resource id that the ImageView's drawable was created from, which tells
        // which dot image is showing.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void welcomePagesThenThirdPageOpensWebShell() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.login_vp);
        int[] dots = {R.id.page0, R.id.page1, R.id.page2};
        View third = null;
        // The pages are visited out of order (1, 0, 2), so a dot that is only highlighted when
        // moving forward would fail the check.
        for (int page : new int[]{1, 0, 2}) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            if (page == 1) {
                // The view at child index 2 is taken while the middle page is current; after the
                // loop it is clicked to leave onboarding.
                third = pager.getChildAt(2);
            }
            for (int i = 0; i < 3; i++) {
                // Exactly one dot, the one for the current page, shows the selected image; the
                // other two show the plain one.
                assertEquals(i == page ? R.drawable.page_nowx : R.drawable.pagex, dot(welcome, dots[i]));
            }
        }
        assertTrue(third.performClick());
        // Clicking the last page clears FIRSTLOGIN, so later launches skip onboarding.
        assertFalse(PreferenceUtils.getPrefBoolean(app, ConfigUtil.FIRSTLOGIN, true));
        assertEquals(MainWebViewActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    private Intent pushOpened(String extra) {
        Intent push = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .setPackage(app.getPackageName()).putExtra("cn.jpush.android.EXTRA", extra);
        // The broadcast goes only to the app's package and carries the push payload as a JSON
        // string in the JPush extra.
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the receiver started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushOpenedStartsWebShellWithContentType() {
        // A payload that is not JSON starts nothing.
        assertNull(pushOpened("not json"));
        Intent started = pushOpened("{\"content_type\":3}");
        assertEquals(MainWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("contentType", 0));

        PreferenceUtils.setPrefBoolean(app, ConfigUtil.FIRSTLOGIN, false);
        Activity shell = Robolectric.buildActivity(MainWebViewActivity.class, started).setup().get();
        WebView web = shell.findViewById(R.id.webview);
        // The shell passes the content type on to the page as a query parameter.
        assertEquals(ConfigUtil.Url + "?contentType=3", shadowOf(web).getLastLoadedUrl());
    }

    private static Activity scan(String data) {
        return Robolectric.buildActivity(ScanerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScanerActivity.class).putExtra("data", data)).setup().get();
    }

    @Test
    public void scanShowsUrlOrTextAndBackFinishes() {
        Activity url = scan("https://example.org/a");
        // Data that is a URL is loaded as a page.
        assertEquals("https://example.org/a", shadowOf((WebView) url.findViewById(R.id.scaner_webview)).getLastLoadedUrl());
        Activity text = scan("<b>hello</b>");
        ShadowWebView.LoadData html = shadowOf((WebView) text.findViewById(R.id.scaner_webview)).getLastLoadData();
        assertEquals("<b>hello</b>", html.data);
        // Any other data is shown as HTML through loadData; startsWith allows a charset after the
        // MIME type.
        assertTrue(html.mimeType.startsWith("text/html"));
        text.findViewById(R.id.back).performClick();
        assertTrue(text.isFinishing());
    }

    @Test
    public void downloadApkShowsProgressThenInstalls() throws Exception {
        TestSupport.backend();
        File apk = new File(Files.createTempDirectory("apk").toFile(), "app.apk");
        Intent intent = new Intent(app, DownloadApk_Activity.class)
                .putExtra("downLoadUrl", ConfigUtil.ServiceHost + "/download/app.apk")
                .putExtra("filepath", apk.getPath());
        Activity activity = Robolectric.buildActivity(DownloadApk_Activity.class, intent).setup().get();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        TestSupport.waitUntil("install", () -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(65536, dialog.getMax());
        assertEquals(65536, dialog.getProgress());
        // The dialog's maximum, its final progress and the saved file length all equal the 65536
        // bytes the backend serves.
        assertEquals(65536, apk.length());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer is pointed at the downloaded file through a plain file URI, not through a
        // content URI.
        assertEquals(Uri.fromFile(apk), install[0].getData());
        assertTrue(activity.isFinishing());
    }
}
