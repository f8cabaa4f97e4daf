// Stand-in for the AMap SDK: reverse geocodes a point to the nearest place in the POI data file and
// answers on the main thread with code 1000.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    /**
     * The context is ignored in this stub, while the real GeocodeSearch sends the query to the
     * AMap web service rather than reading a local place file.
     */
    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint point = query.getPoint();
        PoiItem place = PoiData.nearest(point.getLatitude(), point.getLongitude());
        RegeocodeAddress address = null;
        if (place != null) {
            String township = PoiData.township(place);
            address = new RegeocodeAddress(place.getCityName() + place.getAdName() + township, township);
        }
        final RegeocodeResult result = new RegeocodeResult(query, address);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The code is always 1000 in this stub, even when no place was found and the
                    // address is null, while the real SDK reports failures with other codes.
                    listener.onRegeocodeSearched(result, 1000);
                }
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
