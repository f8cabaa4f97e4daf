/*
 * Opens or creates the SQLite file location.db at schema version 1, with the single location table
 * that LocationService inserts fixes into.
 */
package com.amap.locationservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The location table: one row a fix, dateTime in epoch milliseconds.
 */
public class LocationDBHelper extends SQLiteOpenHelper {

    public LocationDBHelper(Context context) {
        super(context, "location.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With autoincrement, row ids keep growing and are never reused, so ordering by _id
        // follows insert order.
        db.execSQL("create table location (_id integer primary key autoincrement, dateTime integer, lat real, lng real)");
    }

    /**
     * Left empty, so raising the version number above 1 runs nothing and keeps the existing table
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
