/*
 * Launches the app's entry screen as Android would, from the package's launcher intent. The first
 * test shows that the FIRSTLOGIN preference chooses between onboarding and the web shell. The
 * second test shares a view as a PNG through FileProvider and reads the shared bytes back.
 */
package com.mf.loverunning.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.mf.loverunning.MyApplication;
import com.mf.loverunning.R;
import com.mf.loverunning.TestSupport;
import com.mf.loverunning.util.ConfigUtil;
import com.mf.loverunning.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainWebViewActivityTest {

    /**
     * Robolectric gives each test its own application, so preferences written by one test do not
     * reach the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This checks that the manifest's launcher entry is this activity, before setup drives it
        // through create, start and resume.
        assertEquals(MainWebViewActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainWebViewActivity.class, launcher).setup().get();
    }

    @Test
    public void firstRunOpensOnboardingAndLaterRunsTheWebShell() {
        Activity first = launch();
        // FIRSTLOGIN is unset here, so the shell finishes and hands over to Welcome.
        assertTrue(first.isFinishing());
        assertEquals(Welcome.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        PreferenceUtils.setPrefBoolean(app, ConfigUtil.FIRSTLOGIN, false);
        Activity shell = launch();
        WebView webView = shell.findViewById(R.id.webview);
        assertEquals(ConfigUtil.Url, shadowOf(webView).getLastLoadedUrl());
        // The shell publishes its WebView through a static field on MyApplication, and other
        // screens reach the page through that field.
        assertSame(webView, MyApplication.mwebview);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void shareImageOffersAPngOfTheView() throws Exception {
        // FileProvider caches its path roots, so roots left over from an earlier test's temp
        // folders are dropped before sharing.
        TestSupport.resetFileProvider();
        PreferenceUtils.setPrefBoolean(app, ConfigUtil.FIRSTLOGIN, false);
        Activity activity = launch();
        View view = activity.findViewById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idle();

        MainWebViewActivity.shareImage(activity, view);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mf.loverunning.downloadFileProvider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            // 0x89 followed by "PNG" is the start of the PNG file signature, which shows the
            // stream holds the encoded image.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        }
    }
}
