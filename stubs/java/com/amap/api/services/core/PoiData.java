// Stand-in for the AMap SDK (not an SDK class): loads the places in amap-pois.json from the class path
// and answers nearest-place and distance questions for the other stand-in services.
package com.amap.api.services.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PoiData {
    private static List<PoiItem> places;

    private PoiData() {
    }

    /** Every place in the data file, in file order; empty when the file is missing. */
    public static synchronized List<PoiItem> all() {
        if (places == null) {
            places = load();
        }
        return places;
    }

    /** The place closest to (lat, lng), at any distance; null when there are no places. */
    public static PoiItem nearest(double lat, double lng) {
        LatLonPoint from = new LatLonPoint(lat, lng);
        PoiItem best = null;
        double bestDistance = Double.MAX_VALUE;
        for (PoiItem item : all()) {
            double d = distanceMeters(from, item.getLatLonPoint());
            if (d < bestDistance) {
                bestDistance = d;
                best = item;
            }
        }
        return best;
    }

    public static String township(PoiItem item) {
        return item.township;
    }

    /** Great-circle (haversine) distance in metres. */
    public static double distanceMeters(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    private static List<PoiItem> load() {
        List<PoiItem> list = new ArrayList<>();
        try (InputStream in = PoiData.class.getClassLoader().getResourceAsStream("amap-pois.json")) {
            if (in == null) {
                return Collections.emptyList();
            }
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new PoiItem(o.getString("title"), o.getString("snippet"), o.getString("city"),
                        o.getString("district"), o.getString("township"),
                        new LatLonPoint(o.getDouble("lat"), o.getDouble("lng"))));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read amap-pois.json", e);
        }
        return Collections.unmodifiableList(list);
    }
}
