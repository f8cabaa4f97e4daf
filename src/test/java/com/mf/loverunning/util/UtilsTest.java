/*
 * Checks several utilities. MyToast builds its toasts from the app's own layout, with the text in
 * R.id.message. RequestUtil returns the server's JSON text, or an empty string for a missing path.
 * StorageUtil formats sizes and walks and deletes a folder tree. MainWebViewActivity sizes its web
 * view to the window's visible frame. WsConfig assembles the chat socket address.
 */
package com.mf.loverunning.util;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.mf.loverunning.R;
import com.mf.loverunning.TestSupport;
import com.mf.loverunning.activity.MainWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The utilities. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String toastText() {
        // The toast carries a custom view, so its text is read from the R.id.message view of that
        // layout.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void toastsShowTextInAppLayout() {
        MyToast.initToast(app, "hello");
        assertEquals("hello", toastText());
        MyToast.initToast(app, R.string.download);
        assertEquals(app.getString(R.string.download), toastText());
        MyToast.initIconToast(app, "icon");
        assertEquals("icon", toastText());
    }

    @Test
    public void jsonTextFromServerOrEmpty() {
        TestSupport.backend();
        String json = RequestUtil.getJsonDataByServer(ConfigUtil.userInfo(TestSupport.PID, TestSupport.PNAME, TestSupport.PKEY));
        assertTrue(json, json.startsWith("{") && json.contains("Runner One"));
        // The backend answers an unknown path with 404, and getJsonDataByServer returns the empty
        // string for it.
        assertEquals("", RequestUtil.getJsonDataByServer(ConfigUtil.ServiceHost + "/no/such/path"));
    }

    @Test
    public void storageSizesAndDelete() throws Exception {
        // Sizes step by 1024 and show two decimals: 1536 / 1024 = 1.50 KB, 3 << 20 is 3 MB and 2
        // << 30 is 2 GB, while zero alone prints with no decimals.
        assertEquals("0B", StorageUtil.FormatFileSize(0));
        assertEquals("512.00B", StorageUtil.FormatFileSize(512));
        assertEquals("1.50KB", StorageUtil.FormatFileSize(1536));
        assertEquals("3.00MB", StorageUtil.FormatFileSize(3L << 20));
        assertEquals("2.00GB", StorageUtil.FormatFileSize(2L << 30));
        File root = Files.createTempDirectory("tree").toFile();
        File sub = new File(root, "a/b");
        assertTrue(sub.mkdirs());
        Files.write(new File(root, "x").toPath(), new byte[10]);
        Files.write(new File(sub, "y").toPath(), new byte[20]);
        // dirSize adds up file lengths through the subfolders, 10 + 20 = 30; the folders
        // themselves add nothing.
        assertEquals(30, StorageUtil.dirSize(root));
        StorageUtil.DeleteRecursive(root);
        assertFalse(root.exists());
    }

    @Test
    public void webShellWebViewFollowsVisibleFrame() {
        PreferenceUtils.setPrefBoolean(app, ConfigUtil.FIRSTLOGIN, false);
        Activity shell = Robolectric.buildActivity(MainWebViewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = shell.findViewById(R.id.webview);
        Rect frame = new Rect();
        web.getWindowVisibleDisplayFrame(frame);
        assertTrue(frame.bottom > 0);
        // The web view's height is set to the bottom of the window's visible frame.
        assertEquals(frame.bottom, web.getLayoutParams().height);
    }

    @Test
    public void chatSocketAddress() {
        assertEquals("wss://im-chat.example/chat/v2?pkey=k1&pid=10001&pname=runner01&AppName=Android",
                WsConfig.getWebSocket("k1", "10001", "runner01"));
    }
}
