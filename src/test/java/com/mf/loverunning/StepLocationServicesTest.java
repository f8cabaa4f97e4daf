/*
 * Runs the app's step and location services inside Robolectric and follows their readings to three
 * places: the listener registered on the app's receiver, the location table, and uploads recorded
 * by the backend. setUp registers a listener that copies step counts and lat/lng pairs into two
 * lists, and the tests then check those lists. startServices must run before any sensor event or
 * position is delivered, because the services exist only once they are created from the intents
 * the app sent. The later tests cover uploads held back without a cookie, failed readings that are
 * dropped, and a failed upload that is retried.
 */
package com.mf.loverunning;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.locationservice.LocationDBHelper;
import com.belrofen.step.lib.StepLocationReceiver;
import com.belrofen.step.lib.StepLocationReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background steps and locations from MyApplication's services, and their upload. */
@RunWith(RobolectricTestRunner.class)
public class StepLocationServicesTest {
    /**
     * Set once per test by setUp; setUp also grants the location permissions to this application
     * before any service starts.
     */
    private MyApplication app;
    private BackendServer backend;
    /**
     * Every step count delivered to the listener, in order of arrival; the first test compares the
     * whole list.
     */
    private final List<Integer> steps = new ArrayList<>();
    /**
     * Each entry is {lat, lng} from onLocationChanged; the city, address and int arguments are
     * dropped.
     */
    private final List<double[]> places = new ArrayList<>();

    @Before
    public void setUp() {
        // The test runner's application is cast to MyApplication, so the manifest must name
        // MyApplication as the application class.
        app = (MyApplication) RuntimeEnvironment.getApplication();
        backend = TestSupport.backend();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The listener is registered before any service starts, so no callback can arrive before
        // it is in place.
        app.getStepLocationReceiver().registerListenner(new StepLocationReceiver.StepLocationListener() {
            public void onStepChanged(int stepCount) {
                steps.add(stepCount);
            }

            public void onLocationChanged(double lat, double lng, String city, String address, int n) {
                places.add(new double[] {lat, lng});
            }
        });
    }

    /** Starts the services as the app does and creates each from the intent it sent. */
    private void startServices() {
        app.startStepAndLocationServices(true, app);
        // Robolectric only records startService calls, so this drains every recorded intent until
        // getNextStartedService returns null and creates each service by hand.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(serviceClass(i), i).create();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent i) {
        try {
            // The service class comes from the intent's component name; an unknown class throws an
            // AssertionError so the test fails instead of skipping that service.
            return (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Both the wall-clock time and the elapsed-realtime stamp are set, so the location is
        // dated now on either clock.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Idling runs whatever the location delivery posted to the main thread before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stepsAndFixesReachListenersTableAndBackend() {
        TestSupport.login(app);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The step-counter sensor is added before startServices so that the step service finds it
        // when it is created.
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(counter);
        startServices();

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {5000}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {5321}).build());
        shadowOf(Looper.getMainLooper()).idle();
        // Counts are reported relative to the first reading: 5000 becomes 5000 - 5000 = 0, and
        // 5321 becomes 5321 - 5000 = 321.
        assertEquals(List.of(0, 321), steps);

        fix(22.54, 114.05);
        assertEquals(1, places.size());
        assertEquals(22.54, places.get(0)[0], 1e-9);
        assertEquals(114.05, places.get(0)[1], 1e-9);
        try (Cursor c = new LocationDBHelper(app).getReadableDatabase().rawQuery("select lat, lng from location", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(22.54, c.getDouble(0), 1e-9);
            assertEquals(114.05, c.getDouble(1), 1e-9);
            assertEquals(1, c.getCount());
        }

        // The upload finishes off the main thread, so this polls; in each entry from uploadsOf,
        // index 1 is steps, 2 is latitude and 3 is longitude.
        TestSupport.waitUntil("upload", () -> !backend.uploadsOf(TestSupport.PID).isEmpty());
        double[] up = backend.uploadsOf(TestSupport.PID).get(0);
        assertEquals(321, up[1], 0);
        assertEquals(22.54, up[2], 1e-9);
        assertEquals(114.05, up[3], 1e-9);
    }

    @Test
    public void withoutCookieNothingIsSent() {
        startServices();
        fix(22.5, 114.0);
        assertEquals(1, places.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the fix interval
        // No login has run in this test, so the position is recorded locally and nothing is sent.
        assertTrue(backend.uploadsOf(TestSupport.PID).isEmpty());

        // After login the next start hands the cookie over, and the next fix goes out at once
        // only if the cookie-less one was not sent (and marked as sent).
        TestSupport.login(app);
        app.startStepAndLocationServices(true, app);
        fix(22.6, 114.1);
        TestSupport.waitUntil("upload", () -> !backend.uploadsOf(TestSupport.PID).isEmpty());
        List<double[]> ups = backend.uploadsOf(TestSupport.PID);
        // Exactly one upload, carrying the second position, shows that the cookie-less position
        // was not sent later either.
        assertEquals(1, ups.size());
        assertEquals(22.6, ups.get(0)[2], 1e-9);
    }

    @Test
    public void failedFixIsIgnored() {
        StepLocationReporter reporter = app.getStepLocationReceiver();
        // errorCode 12 marks a failed reading, so its coordinates must reach neither the listener
        // nor the reporter, whose latitude stays 0.
        Intent bad = new Intent("location_in_background").setPackage(app.getPackageName()).putExtra("result",
                "{\"errorCode\":12,\"latitude\":1.5,\"longitude\":2.5,\"city\":\"\",\"address\":\"\",\"time\":1}");
        app.sendBroadcast(bad);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(places.isEmpty());
        assertEquals(0, reporter.getLatitude(), 0);
    }

    @Test
    public void failedUploadIsResentOnce() throws Exception {
        backend.stop();
        AtomicInteger hits = new AtomicInteger();
        // The failing server binds the backend's own port (the backend.port system property,
        // default 18088), so the app's requests reach it without any change to the app.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.port", 18088)), 0);
        failing.createContext("/", exchange -> {
            hits.incrementAndGet();
            // Each request is answered with status 500 and, through the -1 length, no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            TestSupport.login(app);
            startServices();
            fix(22.54, 114.05);
            TestSupport.waitUntil("the resend", () -> hits.get() >= 2);
            // The pause and the extra idle give a third attempt time to happen; the count of
            // exactly 2 proves there is only one resend.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, hits.get());
        } finally {
            failing.stop(0);
            // The normal backend is started again even when the test fails, so later tests still
            // find it.
            BackendServer.start();
        }
    }
}
