/*
 * Posts a form to the addFaceToken command on ServiceHost through CheckUserFaceLogin.postForm,
 * with the cookie; an IOException reaches the caller.
 */
package com.mf.loverunning.util;

import java.io.IOException;
import java.util.Map;

public class CreateFaceSet {

    /**
     * Adds the detected face token to the account's face set; returns the backend's JSON text.
     */
    public static String addFaceToken(Map<String, String> params, String cookie) throws IOException {
        return CheckUserFaceLogin.postForm(ConfigUtil.ServiceHost + "/api/v2/userApi?cmd=addFaceToken", params, cookie);
    }
}
