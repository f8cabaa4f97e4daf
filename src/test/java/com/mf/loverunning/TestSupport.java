/*
 * Holds the helpers that every test uses: starting and resetting the backend, writing a logged-in
 * account into preferences, clearing FileProvider's cached roots, and a wait loop. waitUntil is
 * how the tests wait for work that finishes on background threads. It drives the main looper
 * between checks, so results posted back to the main thread are delivered while it waits.
 */
package com.mf.loverunning;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.mf.loverunning.util.ConfigUtil;
import com.mf.loverunning.util.PreferenceUtils;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the backend stand-in, a saved login, and waiting on the main looper. */
public final class TestSupport {
    /** The first user of stubs/backend/users.json. */
    public static final String PID = "10001", PNAME = "runner01", PKEY = "pk-10001", COOKIE = "SID=runner01";

    /**
     * Called from each test's setup; reset runs on every call, so a test never sees uploads or
     * face state that an earlier test recorded.
     */
    public static BackendServer backend() {
        BackendServer server = BackendServer.start();
        server.reset();
        return server;
    }

    /** Saves the passport and cookies as the web page's login does. */
    public static void login(Context context) {
        // Both cookie keys get the same value; anything read from preferences after this sees a
        // logged-in account.
        PreferenceUtils.setPrefString(context, ConfigUtil.PASSPORTID, PID);
        PreferenceUtils.setPrefString(context, ConfigUtil.PASSPORTNAME, PNAME);
        PreferenceUtils.setPrefString(context, ConfigUtil.POWERKEY, PKEY);
        PreferenceUtils.setPrefString(context, ConfigUtil.PASSWORD, "pw-10001");
        PreferenceUtils.setPrefString(context, ConfigUtil.COOKIE_LOCAL, COOKIE);
        PreferenceUtils.setPrefString(context, ConfigUtil.COOKIE_LOCAL_MARKET, COOKIE);
    }

    /** Drops the FileProvider roots that an earlier test cached for its own temp folders. */
    public static void resetFileProvider() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time because background threads make progress in real time,
        // not in looper time.
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so a condition that is already true returns
        // at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Idling delivers callbacks that background threads have posted to the main looper;
            // the 20 ms sleep lets those threads run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Only static helpers, so no instances.
     */
    private TestSupport() {
    }
}
