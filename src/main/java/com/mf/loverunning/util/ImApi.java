/*
 * Builds the step history GET URL on ServiceHost; the type number is inserted as given and the
 * other query values are fixed.
 */
package com.mf.loverunning.util;

public class ImApi {
    /**
     * The step history of the logged-in user: type 1 day, 3 week, 2 month.
     */
    public static String getTodayTrackUrl(int type) {
        return ConfigUtil.ServiceHost + "/api/v2/userMovementTrackApi?cmd=getStepHistory&Type=" + type
                + "&LangID=1&_isAjax=true&AppName=Android";
    }
}
