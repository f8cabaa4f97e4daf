/*
 * Exercises the location picker, LocationMapActivity, and its search page, LocationSearchActivity,
 * under Robolectric. Each test starts the picker and feeds it one GPS fix through the shadow
 * LocationManager. It then idles the main looper so the work the fix posts has run. Before reading
 * rows it measures and lays out the RecyclerView by hand, and it checks the nearby list, the
 * marker positions and the result Intent that the send button sets. The search test carries the
 * search page's result back into the picker with receiveResult, as the system would.
 */
package com.mf.loverunning.amap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.mf.loverunning.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location picker (fix, nearby list, pick, search page, result). */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerTest {

    /** Starts the picker and feeds it one GPS fix at (lat, lng). */
    private static LocationMapActivity pickerAt(double lat, double lng, String callBack) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationMapActivity.class);
        // Without callBack no extra is set; when one is given, it comes back unchanged in the
        // result Intent.
        if (callBack != null) {
            intent.putExtra("callBack", callBack);
        }
        LocationMapActivity activity = Robolectric.buildActivity(LocationMapActivity.class, intent).setup().get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the activity's location listeners; the idle after it
        // runs what they post on the main looper before the caller looks.
        shadowOf(lm).simulateLocation(l);
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list laid out, so that its rows exist. */
    private static RecyclerView list(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.map_RecyclerView);
        // Under Robolectric a RecyclerView binds no rows until it is measured and laid out;
        // exactly 480 × 2000 px leaves room for the rows the tests read, and without it
        // findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv;
    }

    private static String rowName(RecyclerView rv, int i) {
        // Throws NullPointerException when row i has no bound holder.
        return ((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.addressnameTV))
                .getText().toString();
    }

    /** The map's markers at (lat, lng). */
    private static long markersAt(Activity activity, double lat, double lng) {
        MapView mapView = activity.findViewById(R.id.mapview);
        LatLng p = new LatLng(lat, lng);
        // Counts the markers at exactly that point, so 0 means none is there and 1 means one is.
        return mapView.getMap().getMapScreenMarkers().stream().map(Marker::getPosition)
                .filter(p::equals).count();
    }

    @Test
    public void fixListsNearbyPlacesPickMovesMarkerAndSendReturnsIt() {
        LocationMapActivity activity = pickerAt(22.54, 114.05, "cb7");

        RecyclerView rv = list(activity);
        assertEquals(View.VISIBLE, rv.getVisibility());
        // Six places lie near the fix.
        assertEquals(6, rv.getAdapter().getItemCount());
        // Nearest first: 莲花山晨跑驿站 (111 m), then 绿道补给站 (196 m).
        assertEquals("莲花山晨跑驿站", rowName(rv, 0));
        assertEquals("绿道补给站", rowName(rv, 1));
        // 22.5385, 114.0490 is 绿道补给站, as the result extras below show; no marker sits there before
        // the pick.
        assertEquals(0, markersAt(activity, 22.5385, 114.0490));

        // Clicking row 1 picks that place.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // The poi_marker_pressed marker moves there; the gps_point one stays on the fix.
        assertEquals(1, markersAt(activity, 22.5385, 114.0490));
        assertEquals(1, markersAt(activity, 22.54, 114.05));

        // snedlocation is the send button; it sets RESULT_OK with the picked place and finishes
        // the activity.
        activity.findViewById(R.id.snedlocation).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("绿道补给站", result.getStringExtra("addressName"));
        assertEquals("深圳市福田区新洲路6号", result.getStringExtra("address"));
        assertEquals("深圳市", result.getStringExtra("city"));
        assertEquals(22.5385, result.getDoubleExtra("locationLat", 0), 1e-9);
        assertEquals(114.0490, result.getDoubleExtra("locationLng", 0), 1e-9);
        // The callBack given at start is echoed back.
        assertEquals("cb7", result.getStringExtra("callBack"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchPagePickRefillsListAroundIt() {
        LocationMapActivity map = pickerAt(22.54, 114.05, null);
        // The search page is started with the fix's city, the same 深圳市 that the first test's
        // result carries.
        map.findViewById(R.id.location_search).performClick();
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(LocationSearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("深圳市", started.getStringExtra("city"));

        LocationSearchActivity search = Robolectric.buildActivity(LocationSearchActivity.class, started).setup().get();
        ((EditText) search.findViewById(R.id.search_keyword)).setText("皇岗");
        idle();
        ListView results = search.findViewById(R.id.search_list);
        assertEquals(1, results.getCount());
        // A real row view from the adapter is passed, as a tap on the list would pass it.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent data = shadowOf(search).getResultIntent();
        assertEquals("皇岗体育馆", data.getStringExtra("name"));

        // receiveResult delivers the search page's result Intent to the picker as
        // onActivityResult.
        shadowOf(map).receiveResult(started, Activity.RESULT_OK, data);
        idle();
        // The pick's own name searched around it, and no camera search after it; the marker sits
        // on the pick.
        RecyclerView rv = list(map);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("皇岗体育馆", rowName(rv, 0));
        assertEquals(1, markersAt(map, 22.5305, 114.0630));
    }

    @Test
    public void dragToNewPlacesChecksTheirFirstRowAndSendReturnsIt() {
        LocationMapActivity activity = pickerAt(22.54, 114.05, null);
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // The user drags the map to 口岸跑团集合点; 皇岗体育馆 lies 265 m from it.
        ((MapView) activity.findViewById(R.id.mapview)).getMap()
                .moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(22.5290, 114.0610)));
        idle();
        RecyclerView rv = list(activity);
        // Two places lie near the new centre, and the first one is checked even though row 1 was
        // picked before the drag.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertTrue(((CheckBox) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selected)).isChecked());
        activity.findViewById(R.id.snedlocation).performClick();
        idle();
        assertEquals("口岸跑团集合点", shadowOf(activity).getResultIntent().getStringExtra("addressName"));
    }

    @Test
    public void fixWithNoPlaceNearbyShowsTips() {
        // About 5 km north of the nearest place.
        LocationMapActivity activity = pickerAt(22.59, 114.05, null);
        // With no place nearby, the tips text shows and the list is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tipsText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.map_RecyclerView).getVisibility());
    }
}
