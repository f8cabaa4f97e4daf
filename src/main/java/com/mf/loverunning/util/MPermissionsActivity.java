package com.mf.loverunning.util;

import android.app.Activity;

/**
 * The base of the app's native screens.
 */
public class MPermissionsActivity extends Activity {
}
