/*
 * Application that keeps process-wide singletons: itself, one Volley request queue and a
 * StepLocationReporter built on first use. onCreate fills instance and httpQueue before any
 * activity runs, and the static getters return null until then. startStepAndLocationServices gives
 * the saved market cookie to the reporter, then starts StepService and, when asked,
 * LocationService.
 */
package com.mf.loverunning;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.amap.locationservice.LocationService;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.belrofen.step.lib.StepLocationReporter;
import com.belrofen.step.lib.StepService;
import com.mf.loverunning.util.ConfigUtil;
import com.mf.loverunning.util.PreferenceUtils;

public class MyApplication extends Application {

    private static MyApplication instance;
    private static RequestQueue httpQueue;
    /**
     * The web shell's WebView, set by MainWebViewActivity; native screens call the page's
     * JavaScript through it.
     */
    public static WebView mwebview;

    private StepLocationReporter mStepLocationReporter;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        httpQueue = Volley.newRequestQueue(this);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static RequestQueue getHttpQueue() {
        return httpQueue;
    }

    /**
     * The app's one reporter: it hears the step and location broadcasts and uploads them.
     */
    public synchronized StepLocationReporter getStepLocationReceiver() {
        // Because the method is synchronized, two threads calling it at the same moment still
        // build only one reporter.
        if (mStepLocationReporter == null) {
            mStepLocationReporter = new StepLocationReporter(this);
        }
        return mStepLocationReporter;
    }

    public void startStepAndLocationServices(boolean withLocation, Context context) {
        // The cookie is set before the services start, so the reporter already has the current
        // login when they report; it gets an empty string when none is saved.
        getStepLocationReceiver().setCookie(PreferenceUtils.getPrefString(context, ConfigUtil.COOKIE_LOCAL_MARKET, ""));
        context.startService(new Intent(context, StepService.class));
        // Step counting always starts; location starts only when withLocation is true.
        if (withLocation) {
            context.startService(new Intent(context, LocationService.class));
        }
    }
}
