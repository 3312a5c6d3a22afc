package com.privotra.android.sunshine.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.privotra.android.sunshine.R;

public final class Utils {

    private static final String TAG = LogUtils.makeLogTag(Utils.class);

    /** Wind speed, in m/s, at which the windmill turns at its fastest. */
    private static final float MAX_WIND_SPEED = 20f;
    /** Time of one windmill turn without wind and at MAX_WIND_SPEED, in ms. */
    private static final long SLOWEST_TURN_MILLIS = 8000;
    private static final long FASTEST_TURN_MILLIS = 500;

    /** OWM and Google coordinates of the city match when lat and lon differ by less than this. */
    private static final double COORDINATES_TOLERANCE = 0.1;

    private static final String[] COMPASS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private Utils() {
    }

    public static String formatTemperature(Context context, double temperature) {
        return context.getString(R.string.format_temperature, temperature);
    }

    /** Maps a wind speed to 0 (calm) to 1 (MAX_WIND_SPEED or more). */
    public static float normalize(float windSpeed) {
        // Clamped: a negative speed gives 0, 10 m/s gives 0.5, and 30 m/s gives 1.
        return Math.max(0f, Math.min(windSpeed / MAX_WIND_SPEED, 1f));
    }

    /** Keeps the view turning around its centre from the given angle, faster for more wind. */
    public static void rotate(View view, float normalizedWind, float angle) {
        // One full turn from angle to angle + 360 around the view's centre, repeated without end.
        RotateAnimation rotation = new RotateAnimation(angle, angle + 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Linear in the wind: 0 gives 8000 ms a turn, 0.5 gives 8000 - 0.5 * 7500 = 4250 ms, and 1
        // gives 500 ms.
        rotation.setDuration((long) (SLOWEST_TURN_MILLIS - normalizedWind * (SLOWEST_TURN_MILLIS - FASTEST_TURN_MILLIS)));
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(rotation);
    }

    public static String buildUrlIconsOWM(String iconCode) {
        // Uses the same host setting as NetworkUtils, so icons follow the API host too.
        return NetworkUtils.host("https://openweathermap.org") + "/img/w/" + iconCode + ".png";
    }

    /** The condition art for an OWM condition id (https://openweathermap.org/weather-conditions). */
    public static int getSmallArtResourceIdForWeatherCondition(int weatherId) {
        if (weatherId >= 200 && weatherId <= 232) {
            return R.drawable.ic_storm;
        } else if (weatherId >= 300 && weatherId <= 321) {
            return R.drawable.ic_light_rain;
        } else if (weatherId >= 500 && weatherId <= 504) {
            return R.drawable.ic_rain;
        } else if (weatherId == 511) {
            return R.drawable.ic_snow;
        } else if (weatherId >= 520 && weatherId <= 531) {
            return R.drawable.ic_rain;
        } else if (weatherId >= 600 && weatherId <= 622) {
            return R.drawable.ic_snow;
        } else if (weatherId >= 701 && weatherId <= 761) {
            return R.drawable.ic_fog;
        } else if (weatherId == 762 || weatherId == 771 || weatherId == 781) {
            return R.drawable.ic_storm;
        } else if (weatherId == 800) {
            return R.drawable.ic_clear;
        } else if (weatherId == 801) {
            return R.drawable.ic_light_clouds;
        } else if (weatherId >= 802 && weatherId <= 804) {
            return R.drawable.ic_cloudy;
        }
        // An unknown id is logged and falls back to the storm art instead of failing.
        LogUtils.LOGE(TAG, "Unknown weather id " + weatherId);
        return R.drawable.ic_storm;
    }

    /** The slippy-map tile "zoom/x/y" that holds the point. */
    public static String getTileNumber(double lat, double lon, int zoom) {
        // 2^zoom tiles along each side; zoom 3 gives 8.
        int tiles = 1 << zoom;
        double latRad = Math.toRadians(lat);
        // Longitude -180..180 maps linearly onto 0..tiles; at zoom 1, lon 0 gives x = 1.
        int x = (int) Math.floor((lon + 180) / 360 * tiles);
        // Web Mercator y counts from the north edge; lat 0 gives tiles / 2, and latitudes beyond
        // about ±85.05 fall outside 0..tiles-1.
        int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * tiles);
        return zoom + "/" + x + "/" + y;
    }

    /** Both {lat, lon} pairs lie within COORDINATES_TOLERANCE of each other. */
    public static boolean coordMatch(double[] coordOWM, double[] coordGMAPS) {
        // Index 0 is lat and 1 is lon. The test is strict, so a difference of exactly 0.1 does not
        // match.
        return Math.abs(coordOWM[0] - coordGMAPS[0]) < COORDINATES_TOLERANCE
                && Math.abs(coordOWM[1] - coordGMAPS[1]) < COORDINATES_TOLERANCE;
    }

    /** Speed in m/s and the compass direction the wind comes from. */
    public static String getFormattedWind(Context context, float windSpeed, float degrees) {
        // Brings any angle, negative ones included, into 0..360 and rounds to the nearest 45°
        // sector: 315 gives NW, and 337.5 rounds to 8 and wraps to N.
        int sector = Math.round(((degrees % 360) + 360) % 360 / 45) % COMPASS.length;
        return context.getString(R.string.format_wind, windSpeed, COMPASS[sector]);
    }

    /** The animal's sound, COMMONS/&lt;animal&gt;.wav in the storage bucket. */
    public static StorageReference getSoundReference(String animal) {
        // The same COMMONS folder holds the animal photos as <animal>.jpg.
        return FirebaseStorage.getInstance().getReference().child("COMMONS").child(animal + ".wav");
    }
}
