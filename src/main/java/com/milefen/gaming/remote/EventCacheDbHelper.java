/*
 * Creates the SQLite schema for the event cache: one event_cache table whose rows carry an event
 * type, a priority, timestamps and a payload blob.
 */
package com.milefen.gaming.remote;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventCacheDbHelper extends SQLiteOpenHelper {

    public EventCacheDbHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new row gets priority 5 and last_time 0 by default, so it is eligible for reading at
        // once; expire_time may be left null.
        db.execSQL("CREATE TABLE IF NOT EXISTS event_cache "
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type VARCHAR(64) NOT NULL, "
                + "priority SMALLINT NOT NULL DEFAULT 5, "
                + "timestamp LONG NOT NULL, "
                + "last_time LONG NOT NULL DEFAULT 0, "
                + "expire_time LONG, "
                + "payload BLOB" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
