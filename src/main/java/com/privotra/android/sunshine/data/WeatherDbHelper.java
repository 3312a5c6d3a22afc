package com.privotra.android.sunshine.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The synced weather, its columns in the order that the Adapter reads them. */
public class WeatherDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "weather.db";
    /**
     * Raising this drops both tables and recreates them empty in onUpgrade; only the next sync
     * fills them again.
     */
    private static final int DATABASE_VERSION = 1;

    public WeatherDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // a row a day, date in ms
        db.execSQL("CREATE TABLE forecast (date INTEGER NOT NULL, max REAL, min REAL, weather_id INTEGER,"
                + " description TEXT, wind REAL, degrees REAL, humidity REAL, pressure REAL)");
        // one row, sunrise and sunset in s
        db.execSQL("CREATE TABLE now (date INTEGER NOT NULL, description TEXT, icon TEXT, temp REAL,"
                + " pressure REAL, humidity REAL, wind REAL, degrees REAL, weather_id INTEGER,"
                + " sunrise INTEGER, sunset INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS forecast");
        db.execSQL("DROP TABLE IF EXISTS now");
        onCreate(db);
    }

    /** The forecast days, today first. */
    public Cursor queryForecast() {
        // Ordered by date ascending, so the earliest stored day comes first.
        return getReadableDatabase().query("forecast", null, null, null, null, null, "date");
    }

    public Cursor queryNow() {
        return getReadableDatabase().query("now", null, null, null, null, null, null);
    }

    /** Replaces the stored weather with the newly synced one, all at once. */
    public void replaceWeather(ContentValues now, ContentValues[] days) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // Both tables are emptied and refilled in one transaction: readers see either the old
        // weather or the whole new one, and an exception keeps the old rows.
        try {
            db.delete("now", null, null);
            db.delete("forecast", null, null);
            db.insert("now", null, now);
            for (ContentValues day : days) {
                db.insert("forecast", null, day);
            }
            // Without this, endTransaction rolls all deletes and inserts back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
