/*
 * Shows short toasts centred on screen using custom inflated layouts. The text variants use
 * R.layout.toast and the icon variant uses R.layout.imagetoast, each putting the message into a
 * TextView with id message. Every call builds a new Toast, so rapid calls show as separate toasts
 * one after another.
 */
package com.mf.loverunning.util;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mf.loverunning.R;

public class MyToast {


    /**
     * Inflates with a null parent because the view is handed to Toast.setView; gravity CENTER with
     * zero offsets places it mid-screen.
     */
    public static void initToast(Context context, String string) {
        final View toastRoot = LayoutInflater.from(context).inflate(R.layout.toast, null);
        TextView message = toastRoot.findViewById(R.id.message);
        message.setText(string);
        Toast toastStart = new Toast(context);
        toastStart.setGravity(Gravity.CENTER, 0, 0);
        toastStart.setDuration(Toast.LENGTH_SHORT);
        toastStart.setView(toastRoot);
        toastStart.show();
    }
    /**
     * Same as the string version, but it resolves a string resource id, so callers can pass
     * R.string values directly.
     */
    public static void initToast(Context context,@StringRes int stringRes) {
        final View toastRoot = LayoutInflater.from(context).inflate(R.layout.toast, null);
        TextView message = toastRoot.findViewById(R.id.message);
        message.setText(stringRes);
        Toast toastStart = new Toast(context);
        toastStart.setGravity(Gravity.CENTER, 0, 0);
        toastStart.setDuration(Toast.LENGTH_SHORT);
        toastStart.setView(toastRoot);
        toastStart.show();
    }
    /**
     * Behaves identically to initToast(Context, String).
     */
    public static void initToast1(Context context, String string) {
        final View toastRoot = LayoutInflater.from(context).inflate(R.layout.toast, null);
        TextView message = toastRoot.findViewById(R.id.message);
        message.setText(string);
        Toast toastStart = new Toast(context);
        toastStart.setGravity(Gravity.CENTER, 0, 0);
        toastStart.setDuration(Toast.LENGTH_SHORT);
        toastStart.setView(toastRoot);
        toastStart.show();
    }

    /**
     * Uses the icon layout; the message still goes into its TextView with id message, so that
     * layout must contain one.
     */
    public static void initIconToast(Context context, String string) {
        final View toastRoot = LayoutInflater.from(context).inflate(R.layout.imagetoast, null);
        TextView message = toastRoot.findViewById(R.id.message);
        message.setText(string);
        Toast toastStart = new Toast(context);
        toastStart.setGravity(Gravity.CENTER, 0, 0);
        toastStart.setDuration(Toast.LENGTH_SHORT);
        toastStart.setView(toastRoot);
        toastStart.show();
    }

}
