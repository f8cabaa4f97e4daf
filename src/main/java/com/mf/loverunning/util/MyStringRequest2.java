/*
 * A Volley GET that adds a Cookie header, read from preferences each time Volley asks for headers.
 * It keeps the application context so that a request never holds on to an activity.
 */
package com.mf.loverunning.util;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.mf.MyStringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A GET that sends the saved login cookie: the market one (COOKIE_LOCAL_MARKET) after
 * setMarket(true), else COOKIE_LOCAL.
 */
public class MyStringRequest2 extends MyStringRequest {
    private final Context mContext;
    /**
     * False by default, so COOKIE_LOCAL is used unless setMarket(true) is called before the
     * request is sent.
     */
    private boolean mMarket;

    public MyStringRequest2(Context context, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        mContext = context.getApplicationContext();
    }

    public void setMarket(boolean market) {
        mMarket = market;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call; with no saved cookie it stays empty and the request
        // goes out without a Cookie header.
        HashMap<String, String> headers = new HashMap<>();
        String cookie = PreferenceUtils.getPrefString(mContext, mMarket ? ConfigUtil.COOKIE_LOCAL_MARKET : ConfigUtil.COOKIE_LOCAL, "");
        if (!TextUtils.isEmpty(cookie)) {
            headers.put("Cookie", cookie);
        }
        return headers;
    }
}
