// Stand-in for the AMap SDK: a plain View holding one AMap and drawing its polylines and markers
// around the camera target, scaled by the zoom level.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.List;

public class MapView extends View {
    private final AMap map = new AMap(this);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        dotPaint.setColor(Color.RED);
    }

    public AMap getMap() {
        return map;
    }

    // Lifecycle calls: the stand-in keeps no state across them, except that onDestroy drops a
    // pending camera-finish notification.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map.destroy();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This is a plain background with no base map tiles, where the SDK draws the map itself.
        canvas.drawColor(Color.rgb(242, 239, 233));
        CameraPosition camera = map.getCameraPosition();
        double scale = AMap.pixelsPerDegree(camera.zoom);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        for (Polyline polyline : map.polylines) {
            linePaint.setColor(polyline.getColor());
            List<LatLng> points = polyline.getPoints();
            for (int i = 1; i < points.size(); i++) {
                LatLng a = points.get(i - 1);
                LatLng b = points.get(i);
                canvas.drawLine(x(a, camera, scale, cx), y(a, camera, scale, cy),
                        x(b, camera, scale, cx), y(b, camera, scale, cy), linePaint);
            }
        }

        for (Marker marker : map.markers) {
            float px;
            float py;
            Point pixel = marker.getPixelPosition();
            if (pixel != null) {
                px = pixel.x;
                py = pixel.y;
            } else if (marker.getPosition() != null) {
                px = x(marker.getPosition(), camera, scale, cx);
                py = y(marker.getPosition(), camera, scale, cy);
            } else {
                continue;
            }
            Bitmap icon = marker.getIconBitmap(getResources());
            if (icon != null) {
                // The icon's bottom centre sits on the point.
                canvas.drawBitmap(icon, px - icon.getWidth() / 2f, py - icon.getHeight(), null);
            } else {
                // A marker without an icon gets a red dot here, where the SDK draws its default
                // pin.
                canvas.drawCircle(px, py, 8 * getResources().getDisplayMetrics().density, dotPaint);
            }
        }
    }

    private static float x(LatLng p, CameraPosition camera, double scale, float cx) {
        return (float) (cx + (p.longitude - camera.target.longitude) * scale);
    }

    private static float y(LatLng p, CameraPosition camera, double scale, float cy) {
        return (float) (cy - (p.latitude - camera.target.latitude) * scale);
    }
}
