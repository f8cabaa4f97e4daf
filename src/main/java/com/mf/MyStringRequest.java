/*
 * A Volley StringRequest fixed to GET, so callers pass only the url and the success and error
 * listeners; MyStringRequest2 builds on it.
 */
package com.mf;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A GET for a text answer.
 */
public class MyStringRequest extends StringRequest {

    public MyStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
    }
}
