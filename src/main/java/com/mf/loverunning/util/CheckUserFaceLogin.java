/*
 * Posts URL-encoded forms to the backend over HttpURLConnection. checkUser wraps postForm for the
 * face unlock call and turns any IOException into an empty string. postForm is package-private and
 * also used by CreateFaceSet. It reads the reply through DetectHttpUtil.readAnswer, which closes
 * the stream and disconnects.
 */
package com.mf.loverunning.util;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class CheckUserFaceLogin {

    /**
     * Asks the backend to unlock by face with the form params; returns its JSON text, or "" when
     * it can't be reached.
     */
    public static String checkUser(Map<String, String> params, String type, String cookie) {
        try {
            return postForm(ConfigUtil.ServiceHost + "/api/v2/userApi?Type=" + type, params, cookie);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    static String postForm(String url, Map<String, String> params, String cookie) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // An & goes only between pairs: a map holding a=1 and b="x y" gives a=1&b=x+y, in the
            // map's iteration order.
            if (body.length() > 0) {
                body.append('&');
            }
            // A null value is sent as an empty value, not as the text null.
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // When the cookie is null or empty, no Cookie header is sent at all.
        if (!TextUtils.isEmpty(cookie)) {
            conn.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return DetectHttpUtil.readAnswer(conn);
    }
}
