/*
 * Exercises TodayStepActivity under Robolectric against a local backend. Each test logs in first,
 * seeds step uploads through BackendServer and track rows in the location table of
 * LocationDBHelper, and opens the screen with a "steps" extra. It then waits for the asynchronous
 * history reply before checking the bar chart, the totals, the week view and the map's polyline
 * and markers. Other tests cover the background step broadcast, the share button and the path
 * where the server is down, and one reads TodayData's chart range straight from JSON.
 */
package com.mf.loverunning.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.amap.locationservice.LocationDBHelper;
import com.mf.loverunning.R;
import com.google.gson.Gson;
import com.mf.loverunning.TestSupport;
import com.mf.loverunning.model.TodayData;
import com.vinctor.vchartviews.bar.BarCharSingle;
import com.vinctor.vchartviews.bar.BarDataSingle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Today's steps screen (TodayStepActivity). */
@RunWith(RobolectricTestRunner.class)
public class TodayStepActivityTest {
    private static final long HOUR = 3600_000L;
    /**
     * Midnight today and yesterday in the default zone, computed the same way as the backend's
     * startOf, so an upload at today + 90 min lands in the backend's hour 1 of today.
     */
    private final long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    private final long yesterday = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

    @Before
    public void setUp() {
        TestSupport.login(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() takes the activity through create, start and resume; the "steps" extra is the count
     * the screen starts with until the server answers.
     */
    private TodayStepActivity open(int steps) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TodayStepActivity.class).putExtra("steps", steps);
        return Robolectric.buildActivity(TodayStepActivity.class, intent).setup().get();
    }

    private static String text(TodayStepActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Writes a track point straight into the location table, with dateTime in epoch millis, so a
     * row dated yesterday can show that only today's points reach the map.
     */
    private static void row(LocationDBHelper db, long time, double lat, double lng) {
        ContentValues v = new ContentValues();
        v.put("dateTime", time);
        v.put("lat", lat);
        v.put("lng", lng);
        db.getWritableDatabase().insert("location", null, v);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void showsStepsChartAndTodaysTrack() throws Exception {
        BackendServer backend = TestSupport.backend();
        // At 01:30 the backend's hour chart gives hour 1 of each day 300 and 200: hourSteps takes
        // the largest upload before 02:00 minus the largest before 01:00, 300 − 0, and every other
        // hour gets 0.
        backend.recordStep(TestSupport.COOKIE, today + 90 * 60_000, 300, 22.5, 114.0);
        backend.recordStep(TestSupport.COOKIE, yesterday + 90 * 60_000, 200, 22.5, 114.0);
        LocationDBHelper db = new LocationDBHelper(RuntimeEnvironment.getApplication());
        row(db, yesterday + HOUR, 23.1, 113.3);
        row(db, today + HOUR, 22.50, 114.00);
        row(db, today + 2 * HOUR, 22.52, 114.02);
        row(db, today + 3 * HOUR, 22.54, 114.05);
        db.close();
        // Robolectric's Build.MODEL is "robolectric"; a phone's model has no "SDK" either, so the
        // activity sets up the map as on a device.
        assertTrue(!Build.MODEL.contains("SDK") && !Build.MODEL.equals("sdk"));

        TodayStepActivity a = open(4321);

        BarCharSingle chart = a.findViewById(R.id.bar_single);
        // The day chart holds two bars per hour, today then yesterday, so 24 hours give 48 bars
        // and hour 1's pair sits at indexes 2 and 3.
        TestSupport.waitUntil("day chart", () -> chart.getDatas().size() == 48);
        List<BarDataSingle> bars = chart.getDatas();
        assertEquals("1", bars.get(2).getTitle());
        assertEquals(300, bars.get(2).getValue());
        assertEquals(200, bars.get(3).getValue());
        // The totals are today's largest upload, 300, and 300 × 0.0006 = 0.18 shown with two
        // decimals.
        assertEquals("300", text(a, R.id.totalSteps));
        assertEquals("0.18", text(a, R.id.totalDistance));

        a.findViewById(R.id.step_week).performClick();
        // The week view has seven days with two bars each, the day and the day seven days before
        // it; bar 10 is yesterday's total, 200, and bar 12 is today's, 300.
        TestSupport.waitUntil("week chart", () -> chart.getDatas().size() == 14);
        assertEquals(200, chart.getDatas().get(10).getValue());
        assertEquals(300, chart.getDatas().get(12).getValue());

        AMap map = ((MapView) a.findViewById(R.id.map)).getMap();
        Field f = AMap.class.getDeclaredField("polylines"); // the stand-in keeps them package-private
        f.setAccessible(true);
        // The first polyline is made of today's three rows only, in time order; yesterday's point
        // is left out.
        List<LatLng> track = ((List<Polyline>) f.get(map)).get(0).getPoints();
        assertEquals(List.of(new LatLng(22.50, 114.00), new LatLng(22.52, 114.02), new LatLng(22.54, 114.05)), track);
        List<Marker> markers = map.getMapScreenMarkers();
        // One marker sits at each end of the track.
        assertEquals(2, markers.size());
        assertEquals(track.get(0), markers.get(0).getPosition());
        assertEquals(track.get(2), markers.get(1).getPosition());
    }

    @Test
    public void chartRangeRunsFromTheSmallestToTheLargestSteps() {
        // The min and max scan every chartsVos y, so 300, 200 and 450 give 200 and 450 whatever
        // their order.
        TodayData d = new Gson().fromJson("{\"chartsVos\":[{\"y\":300},{\"y\":200},{\"y\":450}]}", TodayData.class);
        assertEquals(200, d.getMinVoValue());
        assertEquals(450, d.getMaxVoValue());
    }

    @Test
    public void stepBroadcastUpdatesTotalsAndShare() {
        TestSupport.backend();
        TodayStepActivity a = open(10);
        BarCharSingle chart = a.findViewById(R.id.bar_single);
        TestSupport.waitUntil("day chart", () -> !chart.getDatas().isEmpty());
        // The broadcast is limited to the app's package, and its count replaces the shown total.
        a.sendBroadcast(new Intent("step_counter_in_background").setPackage(a.getPackageName()).putExtra("count", 5000));
        TestSupport.waitUntil("step update", () -> text(a, R.id.totalSteps).equals("5000"));
        // 5000 × 0.0006 = 3.00: the screen works out the distance from the count itself, using the
        // backend's factor.
        assertEquals("3.00", text(a, R.id.totalDistance));

        a.findViewById(R.id.share_layout).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(5000, share.getIntExtra("steps", 0));
    }

    @Test
    public void serverErrorShowsToast() {
        // start() makes sure a server exists and stop() shuts it down, so the activity's requests
        // fail; start() in the finally block brings up a fresh server with empty data for later
        // tests.
        BackendServer.start().stop();
        try {
            TodayStepActivity a = open(4321);
            TestSupport.waitUntil("toast", () -> ShadowToast.getLatestToast() != null);
            assertNotNull(ShadowToast.getTextOfLatestToast());
            // With no answer from the server the screen keeps the count it was started with.
            assertEquals("4321", text(a, R.id.totalSteps));
            // 4321 × 0.0006 = 2.5926, shown as 2.59.
            assertEquals("2.59", text(a, R.id.totalDistance));
            // No reply arrives, so no bars are ever set.
            assertTrue(((BarCharSingle) a.findViewById(R.id.bar_single)).getDatas().isEmpty());
        } finally {
            BackendServer.start();
        }
    }
}
