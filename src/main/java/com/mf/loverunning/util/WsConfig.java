/*
 * Builds the chat WebSocket URL by appending pkey, pid, pname and AppName=Android as query
 * parameters. For example, pkey=k, pid=1 and pname=a give
 * /chat/v2?pkey=k&pid=1&pname=a&AppName=Android after the host; the values are inserted as given,
 * without encoding.
 */
package com.mf.loverunning.util;

public class WsConfig {
    /**
     * 获取 WebSocket 链接地址
     *
     * @param pkey  获取到 pkey
     * @param pid   获取到 pid
     * @param pname 用户名
     **/
    public static String getWebSocket(String pkey, String pid, String pname) {
        String host = "wss://im-chat.example";
        return host + "/chat/v2?pkey=" + pkey + "&pid=" + pid + "&pname=" + pname + "&AppName=Android";
    }
}
