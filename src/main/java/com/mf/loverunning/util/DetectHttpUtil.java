/*
 * Raw HttpURLConnection helpers. sendPost builds a one-part multipart upload of a file to
 * FaceDetectUrl, and readAnswer reads any connection's reply into a UTF-8 string. readAnswer is
 * shared with CheckUserFaceLogin, so both calls end by closing the stream and disconnecting.
 */
package com.mf.loverunning.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DetectHttpUtil {

    /**
     * Uploads the photo at path to the face detect service as multipart "image_file" and returns
     * its JSON answer.
     */
    public static String sendPost(String path) throws IOException {
        // The millisecond timestamp makes the boundary text unlikely to appear inside the image
        // bytes.
        String boundary = "----face" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(ConfigUtil.FaceDetectUrl).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        File file = new File(path);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image_file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // The whole file is read into memory at once; a missing path throws an IOException
            // here.
            out.write(Files.readAllBytes(file.toPath()));
            // The closing delimiter is the boundary followed by two trailing dashes.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return readAnswer(conn);
    }

    static String readAnswer(HttpURLConnection conn) throws IOException {
        // Codes of 400 and above are read from the error stream, so the caller gets the body of a
        // failed reply as a string instead of an exception.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            body.write(buffer, 0, len);
        }
        in.close();
        conn.disconnect();
        return body.toString("UTF-8");
    }
}
