/*
 * A screen that runs an AMap POI keyword search on each edit of the keyword box, within the city
 * passed in, and lists the hits. onPoiSearched fills mItems and the adapter together, so a row's
 * position in the list is also its index into mItems. The click handler relies on that to return
 * that place's coordinates and title. Each successful search clears both lists before adding its
 * results.
 */
package com.mf.loverunning.amap;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.mf.loverunning.R;
import com.mf.loverunning.util.MPermissionsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches places by keyword in the "city" extra; a pick returns RESULT_OK with "lat" and "long"
 * as strings and "name".
 */
public class LocationSearchActivity extends MPermissionsActivity implements PoiSearch.OnPoiSearchListener {

    /**
     * Kept parallel to mAdapter: index i of both is the same place.
     */
    private final List<PoiItem> mItems = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    /**
     * Null when the city extra is missing; search then passes an empty city.
     */
    private String mCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_search);
        mCity = getIntent().getStringExtra("city");
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.search_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PoiItem item = mItems.get(position);
                Intent data = new Intent();
                data.putExtra("lat", String.valueOf(item.getLatLonPoint().getLatitude()));
                data.putExtra("long", String.valueOf(item.getLatLonPoint().getLongitude()));
                data.putExtra("name", item.getTitle());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        EditText keyword = findViewById(R.id.search_keyword);
        keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, so typing a word starts one search per keystroke;
                // search drops a keyword that is empty after trimming.
                search(s.toString().trim());
            }
        });
    }

    private void search(String keyword) {
        if (keyword.isEmpty()) {
            return;
        }
        PoiSearch.Query query = new PoiSearch.Query(keyword, "", mCity == null ? "" : mCity);
        // Only the first page is requested, with at most 20 results.
        query.setPageSize(20);
        query.setPageNum(1);
        PoiSearch poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // 1000 is the only code accepted as success; any other code leaves the current list as it
        // is.
        if (rCode != 1000) {
            return;
        }
        mItems.clear();
        mAdapter.clear();
        for (PoiItem item : result.getPois()) {
            mItems.add(item);
            // Each row shows the title and the snippet, separated by two spaces.
            mAdapter.add(item.getTitle() + "  " + item.getSnippet());
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {
    }
}
