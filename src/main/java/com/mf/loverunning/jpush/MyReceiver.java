/*
 * Receives push SDK broadcasts and picks a branch by matching the intent action string. Most
 * branches only log the payload. Only the notification-opened action acts: it parses the JSON
 * extra for an integer content_type and starts MainWebViewActivity with that value as the
 * contentType extra. A single try block wraps every branch, so a failure at any step ends that
 * broadcast without rethrowing.
 */
package com.mf.loverunning.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mf.loverunning.activity.MainWebViewActivity;

import java.util.Set;

import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JIGUANG-Example";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from any branch is caught and logged. This includes a null extras bundle,
        // a missing extra or bad JSON. In that case the broadcast ends with nothing started.
        try {
            Bundle bundle = intent.getExtras();
            Logger.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " );
            // Calling equals on the constant means a null action does not throw here; it matches
            // no branch and reaches the final else.
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Logger.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Logger.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));


            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Logger.d(TAG, "[MyReceiver] 接收到推送下来的通知");
                // Bundle.getInt returns 0 when the key is absent or holds another type, so 0 here
                // can mean either case.
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Logger.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                // Dumps every extra key and value before parsing; this loop has no effect on what
                // is started.
                Set<String> keyset = bundle.keySet();
                for (String item : keyset) {
                    Log.d(TAG, "onReceive key: " + item + "  " + bundle.get(item));
                }
                String extra = bundle.getString("cn.jpush.android.EXTRA");
                // A null or malformed extra throws here, and getInt below throws if content_type
                // is missing or not numeric; either way no activity starts.
                JSONObject jsonObject = new JSONObject(extra);
                int content_type = jsonObject.getInt("content_type");
                Intent i = new Intent(context, MainWebViewActivity.class);
                // The start comes from a receiver Context rather than an Activity, and without
                // this flag startActivity can throw there.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("contentType", content_type);
                context.startActivity(i);
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Logger.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
            } else if("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Defaults to false when the extra is absent.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Logger.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
            } else {
                Logger.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e){
            Logger.w(TAG, "[MyReceiver] " + e);
        }

    }


}
