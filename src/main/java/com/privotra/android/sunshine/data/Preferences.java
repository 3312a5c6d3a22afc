/*
 * Wraps one private SharedPreferences file that holds sync results and the chosen map layer.
 * Coordinates are written with Double.toString and read back with Double.parseDouble. A missing
 * OWM pair reads as {0, 0}, while a missing Google pair gives null. Photo references and their
 * save time are written in one edit, so the time belongs to the stored set. Every write uses
 * apply, so it reaches disk asynchronously while reads in the same process see it at once.
 */
package com.privotra.android.sunshine.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The app's stored settings and sync results: the city photo references with the time they were
 * stored, the OWM and Google coordinates of the city and the last chosen map layer.
 */
public final class Preferences {

    private static final String PREFS_NAME = "sunshine";
    private static final String KEY_REFS_PHOTOS_GMAP = "refs_photos_gmap";
    private static final String KEY_REFS_PHOTOS_GMAP_TIME = "refs_photos_gmap_time";
    private static final String KEY_OWM_LAT = "owm_lat";
    private static final String KEY_OWM_LON = "owm_lon";
    private static final String KEY_GMAPS_LAT = "gmaps_lat";
    private static final String KEY_GMAPS_LON = "gmaps_lon";
    private static final String KEY_MAP_LAYER = "map_layer";
    /**
     * Layer name returned by getPrefMapLayerName until savePrefMapLayerName has stored one.
     */
    private static final String DEFAULT_MAP_LAYER = "precipitation_new";

    private Preferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Returns null while no references were ever stored. */
    public static Set<String> getRefsPhotosGmap(Context context) {
        return prefs(context).getStringSet(KEY_REFS_PHOTOS_GMAP, null);
    }

    public static long getRefsPhotosGmapTime(Context context) {
        // Reads 0 while nothing was saved, so now minus this exceeds any max age and
        // DateUtils.areOldPhotoRefs reports the references as old.
        return prefs(context).getLong(KEY_REFS_PHOTOS_GMAP_TIME, 0);
    }

    public static void saveRefsPhotosGmap(Context context, Set<String> photoRefs) {
        // Both values go in one editor, so a stored set never lacks its matching time.
        prefs(context).edit()
                .putStringSet(KEY_REFS_PHOTOS_GMAP, photoRefs)
                .putLong(KEY_REFS_PHOTOS_GMAP_TIME, System.currentTimeMillis())
                .apply();
    }

    /** Returns {lat, lon}, both 0 until the weather sync stores them. */
    public static double[] getLocationCoordinatesOWM(Context context) {
        return getCoordinates(context, KEY_OWM_LAT, KEY_OWM_LON);
    }

    public static void saveLocationCoordinatesOWM(Context context, double lat, double lon) {
        saveCoordinates(context, KEY_OWM_LAT, KEY_OWM_LON, lat, lon);
    }

    /** Returns {lat, lon}, or null until the Places sync stores them. */
    public static double[] getLocationCoordinatesGmaps(Context context) {
        // Only the latitude key is checked, since saveCoordinates always writes latitude and
        // longitude together.
        if (!prefs(context).contains(KEY_GMAPS_LAT)) return null;
        return getCoordinates(context, KEY_GMAPS_LAT, KEY_GMAPS_LON);
    }

    public static void saveLocationCoordinatesGmaps(Context context, double lat, double lon) {
        saveCoordinates(context, KEY_GMAPS_LAT, KEY_GMAPS_LON, lat, lon);
    }

    public static String getPrefMapLayerName(Context context) {
        return prefs(context).getString(KEY_MAP_LAYER, DEFAULT_MAP_LAYER);
    }

    public static void savePrefMapLayerName(Context context, String layerName) {
        prefs(context).edit().putString(KEY_MAP_LAYER, layerName).apply();
    }

    private static double[] getCoordinates(Context context, String keyLat, String keyLon) {
        SharedPreferences prefs = prefs(context);
        // A missing key falls back to "0", which parses to 0.0; this is how the OWM getter yields
        // {0, 0} before the first weather sync.
        return new double[]{
                Double.parseDouble(prefs.getString(keyLat, "0")),
                Double.parseDouble(prefs.getString(keyLon, "0"))};
    }

    private static void saveCoordinates(Context context, String keyLat, String keyLon, double lat, double lon) {
        prefs(context).edit()
                .putString(keyLat, Double.toString(lat))
                .putString(keyLon, Double.toString(lon))
                .apply();
    }
}
