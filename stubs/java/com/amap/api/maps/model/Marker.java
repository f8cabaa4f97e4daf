// Stand-in for the AMap SDK: a map marker, placed at a lat/lng or held at a screen pixel until given one.
package com.amap.api.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

public final class Marker {
    private final View mapView;
    private final BitmapDescriptor icon;
    private LatLng position;
    private Point pixelPosition;

    public Marker(MarkerOptions options, View mapView) {
        this.mapView = mapView;
        this.icon = options.icon;
        this.position = options.position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        this.pixelPosition = null;
        mapView.invalidate();
    }

    /** The marker's lat/lng, or null while it has none (also while held at a pixel). */
    public LatLng getPosition() {
        return position;
    }

    public void setPositionByPixels(int x, int y) {
        this.pixelPosition = new Point(x, y);
        this.position = null;
        mapView.invalidate();
    }

    /** The screen pixel the marker is held at, or null when it is placed by lat/lng. */
    public Point getPixelPosition() {
        return pixelPosition;
    }

    /** The icon as a bitmap (resources are decoded with res), or null when it has no icon. */
    public Bitmap getIconBitmap(Resources res) {
        return icon == null ? null : icon.bitmap(res);
    }
}
