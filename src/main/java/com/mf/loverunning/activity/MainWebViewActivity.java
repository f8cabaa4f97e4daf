/*
 * Launcher activity that either routes to Welcome or hosts the web app. On the first run
 * (firstLogin missing or true) it starts Welcome and finishes before any layout is set. Otherwise
 * it loads ConfigUtil.Url in a WebView with JavaScript and DOM storage on, publishes that WebView
 * through MyApplication.mwebview and attaches WebViewForKeyBoard. shareImage is a static helper
 * that any activity can call to share a snapshot of a view.
 */
package com.mf.loverunning.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mf.loverunning.MyApplication;
import com.mf.loverunning.R;
import com.mf.loverunning.util.ConfigUtil;
import com.mf.loverunning.util.MPermissionsActivity;
import com.mf.loverunning.util.PreferenceUtils;
import com.mf.loverunning.util.WebViewForKeyBoard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The launcher: onboarding on the first run, afterwards the web app in a WebView.
 */
public class MainWebViewActivity extends MPermissionsActivity {

    private static final String FILE_PROVIDER = "com.mf.loverunning.downloadFileProvider";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default true makes a missing flag count as a first run; return ends onCreate after
        // finish, so no layout or WebView is built.
        if (PreferenceUtils.getPrefBoolean(this, ConfigUtil.FIRSTLOGIN, true)) {
            startActivity(new Intent(this, Welcome.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main_web);
        WebView webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link loads inside this WebView instead of passing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());

        String url = ConfigUtil.Url;
        if (getIntent().hasExtra("contentType")) {
            // Example: a contentType extra of 2 loads Url + "?contentType=2"; without the extra
            // the bare Url is loaded.
            url += "?contentType=" + getIntent().getIntExtra("contentType", 0);
        }
        webView.loadUrl(url);
        MyApplication.mwebview = webView;
        new WebViewForKeyBoard(webView);
    }

    /**
     * Draws the view into a PNG and offers it to the apps that share images.
     */
    public static void shareImage(Activity activity, View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The millisecond timestamp gives every share its own file, so an earlier image is not
        // overwritten.
        File file = new File(activity.getCacheDir(), "share_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The cache file is exposed through this FileProvider authority, and the read grant lets
        // the chosen app open the content URI.
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER, file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
