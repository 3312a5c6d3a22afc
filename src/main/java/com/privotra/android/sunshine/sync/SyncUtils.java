/*
 * Runs two network syncs, each on a new background thread, using the application context so no
 * activity is held while the thread runs. The Places sync reads photo references and coordinates
 * from a place-details answer into Preferences. The weather sync fetches the current weather and
 * the daily forecast for City.OWM_CITY_ID and turns them into ContentValues keyed by the now and
 * forecast table columns. It replaces the stored rows in one transaction, saves the OWM
 * coordinates, then posts the callback to the main thread. Any exception is only logged, and ends
 * the thread.
 */
package com.privotra.android.sunshine.sync;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privotra.android.sunshine.City;
import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.data.WeatherDbHelper;
import com.privotra.android.sunshine.util.LogUtils;
import com.privotra.android.sunshine.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/** The syncs with the web APIs. Each runs in the background; a failed one changes nothing. */
public final class SyncUtils {

    private static final String TAG = LogUtils.makeLogTag(SyncUtils.class);

    private SyncUtils() {
    }

    /** Stores the photo references (with the time) and the coordinates of a Google place. */
    public static void syncPlaceDetailsGmaps(Context context, final String placeId) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = new JSONObject(NetworkUtils.getResponseFromHttpUrl(
                            NetworkUtils.buildPlaceDetailsUrl(placeId, appContext))).getJSONObject("result");
                    // getJSONArray throws when the answer has no photos array, so such a place
                    // stores neither coordinates nor references.
                    JSONArray photos = result.getJSONArray("photos");
                    // A set, so a reference repeated in the answer is stored once.
                    Set<String> photoRefs = new HashSet<>();
                    for (int i = 0; i < photos.length(); i++) {
                        photoRefs.add(photos.getJSONObject(i).getString("photo_reference"));
                    }
                    JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                    // Coordinates are written before the references; saveRefsPhotosGmap stamps the
                    // current time that DateUtils later compares against.
                    Preferences.saveLocationCoordinatesGmaps(appContext, location.getDouble("lat"), location.getDouble("lng"));
                    Preferences.saveRefsPhotosGmap(appContext, photoRefs);
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, "place details sync failed: " + e);
                }
            }
        }).start();
    }

    /**
     * Stores the current weather and the daily forecast of the city (metric) and its OWM
     * coordinates, then runs onSynced on the main thread.
     */
    public static void syncWeather(Context context, final Runnable onSynced) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject now = new JSONObject(NetworkUtils.getResponseFromHttpUrl(
                            NetworkUtils.buildWeatherUrl("weather", City.OWM_CITY_ID)));
                    JSONArray list = new JSONObject(NetworkUtils.getResponseFromHttpUrl(
                            NetworkUtils.buildWeatherUrl("forecast/daily", City.OWM_CITY_ID))).getJSONArray("list");
                    // One row per element of list; the row count comes from the answer's array
                    // length, not from the cnt value in the request.
                    ContentValues[] days = new ContentValues[list.length()];
                    for (int i = 0; i < days.length; i++) {
                        JSONObject day = list.getJSONObject(i);
                        // Only the first condition of each day is stored.
                        JSONObject weather = day.getJSONArray("weather").getJSONObject(0);
                        days[i] = new ContentValues();
                        // dt is in seconds and the forecast table holds ms, for example 1797130800
                        // becomes 1797130800000.
                        days[i].put("date", day.getLong("dt") * 1000L);
                        days[i].put("max", day.getJSONObject("temp").getDouble("max"));
                        days[i].put("min", day.getJSONObject("temp").getDouble("min"));
                        days[i].put("weather_id", weather.getInt("id"));
                        days[i].put("description", weather.getString("description"));
                        days[i].put("wind", day.getDouble("speed"));
                        days[i].put("degrees", day.getDouble("deg"));
                        days[i].put("humidity", day.getDouble("humidity"));
                        days[i].put("pressure", day.getDouble("pressure"));
                    }
                    // All parsing of both answers happens before the first write, so a missing
                    // field here leaves the database and preferences untouched.
                    JSONObject weather = now.getJSONArray("weather").getJSONObject(0);
                    JSONObject main = now.getJSONObject("main");
                    ContentValues today = new ContentValues();
                    today.put("date", now.getLong("dt") * 1000L);
                    today.put("description", weather.getString("description"));
                    today.put("icon", weather.getString("icon"));
                    today.put("temp", main.getDouble("temp"));
                    today.put("pressure", main.getDouble("pressure"));
                    today.put("humidity", main.getDouble("humidity"));
                    today.put("wind", now.getJSONObject("wind").getDouble("speed"));
                    today.put("degrees", now.getJSONObject("wind").getDouble("deg"));
                    today.put("weather_id", weather.getInt("id"));
                    // Sunrise and sunset stay in seconds, as the now table stores them, unlike
                    // date.
                    today.put("sunrise", now.getJSONObject("sys").getLong("sunrise"));
                    today.put("sunset", now.getJSONObject("sys").getLong("sunset"));
                    // A fresh helper on the application context; the transaction in replaceWeather
                    // deletes and inserts both tables together.
                    WeatherDbHelper dbHelper = new WeatherDbHelper(appContext);
                    dbHelper.replaceWeather(today, days);
                    dbHelper.close();
                    // The OWM coordinates are saved only after the weather rows were replaced.
                    JSONObject coord = now.getJSONObject("coord");
                    Preferences.saveLocationCoordinatesOWM(appContext, coord.getDouble("lat"), coord.getDouble("lon"));
                    // Posted to the main looper so the callback may touch views; it is reached
                    // only when every step above succeeded.
                    new Handler(Looper.getMainLooper()).post(onSynced);
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, "weather sync failed: " + e);
                }
            }
        }).start();
    }
}
