// Stand-in for the AMap SDK: a reverse-geocode request for a point (radius and type are accepted but
// not used: the stand-in answers with the nearest place at any distance).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint point;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
