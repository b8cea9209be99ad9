/*
 * Stores outgoing events in the event_cache table and returns them in batches for delivery.
 * enqueue writes the event's runtime class name and payload text. readEvents picks rows whose
 * last_time is more than 30 seconds old, highest priority first and then oldest id, and rebuilds
 * each one by loading the stored class and parsing the payload. touchEvent stamps a row's
 * last_time, which hides it from readEvents for 30 seconds, and removeEvent deletes it by record
 * id. All four methods share the writable database opened in the constructor.
 */
package com.milefen.gaming.remote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.milefen.gaming.event.CachedEvent;
import com.milefen.gaming.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class EventQueue {
    private Logger logger = new Logger(EventQueue.class.getSimpleName());
    private SQLiteDatabase database = null;
    private EventCacheDbHelper dbHelper = null;

    public EventQueue(Context context) {
        // getWritableDatabase opens gamesdk.db at version 1 and runs EventCacheDbHelper.onCreate
        // the first time, so the table exists before any other method runs.
        this.dbHelper = new EventCacheDbHelper(context, "gamesdk.db", 1);
        this.database = dbHelper.getWritableDatabase();
        context.getDatabasePath("gamesdk.db");
    }

    /**
     * The type column holds a fully qualified class name, which is loaded by reflection and handed
     * to CachedEvent.parse with the payload bytes decoded in the platform default charset. Any
     * failure, such as a class that cannot be found, is logged and the method returns null;
     * readEvents adds that null to its list.
     */
    private CachedEvent readEvent(Cursor cursor) {
        int recordId = cursor.getInt(cursor.getColumnIndex("id"));
        String eventType = cursor.getString(cursor.getColumnIndex("type"));
        byte[] payload = cursor.getBlob(cursor.getColumnIndex("payload"));
        CachedEvent event = null;

        try {
            Class<?> eventClass = Class.forName(eventType);
            event = CachedEvent.parse(new String(payload), eventClass);
            // Keeping the row id on the event lets a caller later pass it to touchEvent or
            // removeEvent.
            event.setRecordId(recordId);
            event.setPayload(new String(payload));
        } catch (Throwable t) {
            this.logger.exception(t);
        }

        return event;
    }

    private boolean isDatabaseOpen() {
        return null != this.database && this.database.isOpen();
    }

    public List<CachedEvent> readEvents(int size) {
        List<CachedEvent> events = new ArrayList();

        if (this.isDatabaseOpen()) {
            Cursor cursor = null;//游标
            try {
                // Holds the same lock as enqueue, so a batch read and an insert do not interleave.
                synchronized (this) {
                    // Example with size 10 and the clock at 100000 ms: the cutoff is 70000, so a
                    // row touched at 80000 is skipped, while a never-touched row with last_time 0
                    // is returned. At most 10 rows come back.
                    String sql = "SELECT * FROM event_cache WHERE last_time < ?  ORDER BY priority DESC,id ASC LIMIT ? ";

                    cursor = this.database.rawQuery(sql, new String[]{Long.toString(System.currentTimeMillis() - 1000*30), String.valueOf(size)});
                    if (null != cursor) {
                        while (cursor.moveToNext()) {
                            CachedEvent ev = this.readEvent(cursor);
                            events.add(ev);
                        }
                    }
                }
            } catch (Throwable t) {
                logger.error(t.getMessage());
            } finally {
                try {
                    cursor.close();
                } catch (Throwable t) {
                    logger.error(t.getMessage());
                }
            }
        }
        return events;
    }

    public void enqueue(CachedEvent event) {
        logger.debug("Enqueue: "+event.getPayload());

        if (event == null || !this.database.isOpen()) {
            return;
        }
        synchronized (this) {
           try {
                this.database.beginTransaction();
                // Only type, timestamp, expire_time and payload are set, so priority and last_time
                // take their column defaults of 5 and 0. expire_time is the timestamp plus
                // 604,800,000 ms, which is seven days.
                this.database.execSQL("INSERT INTO event_cache (type, timestamp, expire_time, payload) VALUES (?, ?, ?, ?) ", new Object[]{event.getClass().getName(),
                                event.getTimestamp(),
                                //过期时间为最近一周
                                event.getTimestamp() + 1000L*60*60*24*7,
                                event.getPayload().getBytes()});
                // Reached only if the insert succeeded; endTransaction in the finally block then
                // commits, and otherwise it rolls back.
                this.database.setTransactionSuccessful();
            } catch (Exception e) {
                logger.warn(e.getMessage());
            } finally {
                try {
                    this.database.endTransaction();
                } catch (Throwable t) {
                    logger.warn(t.getMessage());
                }
            }
        }

    }

    /**
     * Returns the number of rows deleted: 1 for an existing id, 0 for an unknown id, a closed
     * database or an error.
     */
    public int removeEvent(int recordId) {
        if (!this.isDatabaseOpen()) {
            return 0;
        }
        try {
            return this.database.delete("event_cache", " id IN (" + recordId + ")", new String[]{});
        } catch (Throwable t) {
            this.logger.exception(t);
            return 0;
        }
    }

    /**
     * Sets last_time to now, so readEvents skips this row for the next 30 seconds. Returns the
     * number of rows updated, which is at most 1 because id is the primary key.
     */
    public int touchEvent(int recordId) {
        if (!this.isDatabaseOpen()) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("last_time", System.currentTimeMillis());
        return this.database.update("event_cache", values, "id = ?", new String[]{String.valueOf(recordId)});
    }
}
