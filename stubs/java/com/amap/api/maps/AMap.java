// Stand-in for the AMap SDK: the map model behind a MapView (camera, markers, polylines, listeners,
// settings); camera moves report onCameraChange at once and one coalesced onCameraChangeFinish later.
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public static final int LOCATION_TYPE_LOCATE = 1;

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.908692, 116.397477), 10f);
    private boolean finishPending;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private LocationSource locationSource;
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;
    private int myLocationType = LOCATION_TYPE_LOCATE;

    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            finishPending = false;
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChangeFinish(camera);
            }
        }
    };

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    /** Pixels per degree of latitude or longitude at a zoom level (256 px for 360 degrees at zoom 0). */
    static double pixelsPerDegree(float zoom) {
        // Latitude gets the same scale as longitude here, while the SDK's map uses a Mercator
        // projection, which stretches latitude away from the equator.
        return 256.0 * Math.pow(2, zoom) / 360.0;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = camera.target;
        float zoom = camera.zoom;
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        if (update.target != null) {
            target = update.target;
        }
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                    (b.southwest.longitude + b.northeast.longitude) / 2);
            zoom = fitZoom(b, update.padding);
        }
        CameraPosition next = new CameraPosition(target, zoom);
        if (next.equals(camera)) {
            return;
        }
        camera = next;
        mapView.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
        if (!finishPending) {
            finishPending = true;
            handler.post(finishTask);
        }
    }

    private float fitZoom(LatLngBounds b, int padding) {
        int w = mapView.getWidth();
        int h = mapView.getHeight();
        if (w <= 0 || h <= 0) {
            DisplayMetrics dm = mapView.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        double spanLng = b.northeast.longitude - b.southwest.longitude;
        double spanLat = b.northeast.latitude - b.southwest.latitude;
        double perDegree = Math.min(Math.max(w - 2 * padding, 1) / spanLng,
                Math.max(h - 2 * padding, 1) / spanLat);
        double zoom = Math.log(perDegree * 360.0 / 256.0) / Math.log(2);
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mapView);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    /** All markers added to the map. */
    public List<Marker> getMapScreenMarkers() {
        // The SDK returns only the markers now on screen.
        return new ArrayList<>(markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        mapView.invalidate();
        return polyline;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        // This is only stored, and onMapClick is never called because MapView handles no touches,
        // whereas the SDK calls it on a tap.
        this.mapClickListener = listener;
    }

    public void setLocationSource(LocationSource source) {
        this.locationSource = source;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        this.myLocationStyle = style;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This is only stored, as are the location source and style. The stub never calls activate
        // on the source, while the SDK activates it when my location is enabled and draws the
        // fixes it gets.
        this.myLocationEnabled = enabled;
    }

    public void setMyLocationType(int type) {
        this.myLocationType = type;
    }

    void destroy() {
        handler.removeCallbacks(finishTask);
        finishPending = false;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }
}
