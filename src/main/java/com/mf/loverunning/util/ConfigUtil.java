/*
 * Holds the preference keys and backend URLs. The three hosts are read from system properties
 * once, when the class loads, and fall back to the given defaults. The helper methods build GET
 * URLs on ServiceHost.
 */
package com.mf.loverunning.util;

public class ConfigUtil {
    /**
     * Keys into the default SharedPreferences, read and written through PreferenceUtils.
     */
    public static final String FIRSTLOGIN = "firstLogin";
    public static final String PASSPORTID = "passportID";
    public static final String PASSPORTNAME = "passportName";
    public static final String POWERKEY = "powerKey";
    public static final String PASSWORD = "password";
    public static final String COOKIE_LOCAL = "cookieLocal";
    public static final String COOKIE_LOCAL_MARKET = "cookieLocalMarket";
    public static final String FACEAUTHSTATE = "faceAuthState";

    /** The step and user service; the system property loverunning.host points it elsewhere. */
    public static final String ServiceHost = System.getProperty("loverunning.host", "https://www.step-service.example");
    /** The web shell's page (system property loverunning.url). */
    public static final String Url = System.getProperty("loverunning.url", "https://www.loverunning.example");
    /** The face detect service (system property loverunning.faceHost). */
    public static final String FaceDetectUrl = System.getProperty("loverunning.faceHost", "https://api-face.example/facepp/v3/detect");

    public static String userInfo(String pid, String pname, String pkey) {
        // Values are joined in as given, without URL encoding; LangID, _isAjax and AppName are
        // fixed.
        return ServiceHost + "/api/v2/userApi?cmd=getUserInfo&pid=" + pid + "&pname=" + pname + "&pkey=" + pkey
                + "&LangID=1&_isAjax=true&AppName=Android";
    }

    public static String getChangeFaceState(String pid, String state, String type, String pkey, String pname) {
        // The parameter order pid, state, type, pkey, pname differs from the order in the query
        // string, so callers must pass by position carefully.
        return ServiceHost + "/api/v2/userApi?cmd=changeFaceState&pid=" + pid + "&State=" + state + "&Type=" + type
                + "&pkey=" + pkey + "&pname=" + pname + "&LangID=1&_isAjax=true&AppName=Android";
    }
}
