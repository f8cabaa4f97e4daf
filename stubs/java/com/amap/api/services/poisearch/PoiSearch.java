// Stand-in for the AMap SDK: keyword search over the POI data file (optionally within a circle, nearest
// first), paged, answered on the main thread with code 1000.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PoiSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    /**
     * The context is ignored in this stub, while the real PoiSearch queries the AMap web service
     * rather than the local place file.
     */
    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        String keyword = query.keyword == null ? "" : query.keyword.toLowerCase(Locale.ROOT);
        List<PoiItem> found = new ArrayList<>();
        for (PoiItem item : PoiData.all()) {
            boolean keywordMatches = contains(item.getTitle(), keyword) || contains(item.getSnippet(), keyword)
                    || contains(item.getAdName(), keyword) || contains(PoiData.township(item), keyword);
            boolean cityMatches = query.city == null || query.city.isEmpty() || query.city.equals(item.getCityName());
            boolean inBound = bound == null
                    || PoiData.distanceMeters(bound.center, item.getLatLonPoint()) <= bound.radius;
            if (keywordMatches && cityMatches && inBound) {
                found.add(item);
            }
        }
        if (bound != null) {
            final LatLonPoint center = bound.center;
            found.sort(Comparator.comparingDouble(item -> PoiData.distanceMeters(center, item.getLatLonPoint())));
        }
        int pageNum = Math.max(query.pageNum, 1);
        int from = Math.min((pageNum - 1) * query.pageSize, found.size());
        int to = Math.min(from + query.pageSize, found.size());
        final PoiResult result = new PoiResult(new ArrayList<>(found.subList(from, to)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The code is always 1000 in this stub, even for an empty page, while the real
                    // SDK reports failures with other codes.
                    listener.onPoiSearched(result, 1000);
                }
            }
        });
    }

    private static boolean contains(String text, String lowerKeyword) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerKeyword);
    }

    public static class Query {
        final String keyword;
        final String city;
        int pageSize = 20;
        int pageNum = 1;

        /** type is accepted but not used. */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        public SearchBound(LatLonPoint center, int radiusMeters) {
            this.center = center;
            this.radius = radiusMeters;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
