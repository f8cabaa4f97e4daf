package com.mf.loverunning.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.mf.loverunning.R;

public class ScanerActivity extends Activity {

    private ImageView back;
    /**
     * Scanned text from the "data" extra; initview calls startsWith on it, so it must be present.
     */
    private String data;
    private WebSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scaner);
        data = getIntent().getStringExtra("data");
        initview();
        initWebView();
    }


    private void initWebView() {

        settings = scaner_webview.getSettings();

        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        // Geolocation data is kept in the app-private "database" directory.
        String databasePath = this
                .getApplicationContext()
                .getDir("database",
                        Context.MODE_PRIVATE).getPath();
        settings.setGeolocationDatabasePath(databasePath);
        settings.setGeolocationEnabled(true);
        //安卓版本大于5
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }


        // Every navigation is reloaded into this same WebView, and returning true stops the system
        // from handling the URL elsewhere.
        scaner_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("tag", "intercept url=" + url);
                scaner_webview.loadUrl(url);

                return true;
            }
        });

    }

    /**
     * Assigned in initview.
     */
    private WebView scaner_webview;

    private void initview() {

        scaner_webview = findViewById(R.id.scaner_webview);
        back = findViewById(R.id.back);
        Log.e("data---", data);


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        if (data.startsWith("http://") || data.startsWith("https://")) {
            scaner_webview.loadUrl(data);
        } else {
            // The charset in the MIME type makes the WebView decode the string as UTF-8.
            scaner_webview.loadData(data, "text/html; charset=UTF-8", null);//这种写法可以正确解码
        }


    }


}
