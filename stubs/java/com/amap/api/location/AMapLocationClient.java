// Stand-in for the AMap SDK: passes fixes from Android's LocationManager (GPS, and network when present)
// to its listener as AMapLocation, with city and address from the nearest place in the POI data file.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    // Fixes already queued on the looper when stopLocation() runs are dropped.
    private boolean running;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!running) {
                return;
            }
            AMapLocation fix = new AMapLocation(location);
            if (option.needAddress) {
                PoiItem place = PoiData.nearest(location.getLatitude(), location.getLongitude());
                if (place != null) {
                    fix.city = place.getCityName();
                    fix.address = place.getCityName() + place.getAdName() + PoiData.township(place)
                            + place.getSnippet();
                }
            }
            if (option.onceLocation) {
                stopLocation();
            }
            if (listener != null) {
                listener.onLocationChanged(fix);
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Needs the location permission, as LocationManager.requestLocationUpdates does. */
    public void startLocation() {
        running = true;
        // Without the location permission this stub throws the SecurityException from
        // requestLocationUpdates, and when no fix ever arrives the listener is never called. The
        // AMap SDK reports such failures instead, through onLocationChanged with an AMapLocation
        // whose error code is not 0.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0f, updates,
                Looper.getMainLooper());
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, option.interval, 0f, updates,
                    Looper.getMainLooper());
        }
    }

    public void stopLocation() {
        running = false;
        locationManager.removeUpdates(updates);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
