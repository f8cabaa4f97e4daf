/*
 * A Robolectric test that starts the app the way the launcher would and reports what appears. It
 * starts BackendServer, optionally marks onboarding as done, and builds the launcher activity from
 * the manifest's launch intent. If that activity finished after starting another one, it builds
 * that one instead, one hop only. After idling the main looper it walks the view tree, printing
 * texts, WebView URLs and pager sizes. In NATIVE graphics mode it also draws the window into a
 * PNG.
 */
package com.mf.loverunning;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mf.loverunning.util.ConfigUtil;
import com.mf.loverunning.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots the manifest's LAUNCHER activity under Robolectric with the backend stand-in
 * running, follows the screen it opens, prints the texts on it and, where native graphics load,
 * saves a picture of it under target/. -Dstart.firstRun=false starts as after onboarding.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Only the exact string false skips onboarding, and MainWebViewActivity then loads the web
        // page instead of opening Welcome.
        if ("false".equals(System.getProperty("start.firstRun"))) {
            PreferenceUtils.setPrefBoolean(app, ConfigUtil.FIRSTLOGIN, false);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume and makes the activity visible, so a finish called
        // in onCreate has already happened by here.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Both checks are needed: an activity that finished without starting anything, or one that
        // started another but kept running, is kept as is.
        if (activity.isFinishing() && next != null) {
            System.out.println("start: " + activity.getClass().getSimpleName() + " opened " + next.getComponent().getShortClassName());
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Runs the work posted to the main thread, so the screen printed below is settled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("start: showing " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root);
        String mode = System.getProperty("robolectric.graphicsMode", "LEGACY");
        // The picture is taken only in NATIVE mode with a laid-out root, because a bitmap can't be
        // made with zero width.
        if ("NATIVE".equals(mode) && root.getWidth() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File out = new File("target/start-screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("start: picture saved to " + out.getAbsolutePath());
        }
    }

    private static void print(View view) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("start: text \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof WebView) {
            System.out.println("start: web view loading " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view.getClass().getSimpleName().equals("ViewPager")) {
            System.out.println("start: pager with " + ((android.support.v4.view.ViewPager) view).getAdapter().getCount() + " pages");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
