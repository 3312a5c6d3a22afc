package com.privotra.android.sunshine.util;

import android.content.Context;

import com.privotra.android.sunshine.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The addresses of the web APIs and the HTTP GET that the syncs share. The system property
 * {@value #API_HOST_SETTING} (scheme and host, such as http://127.0.0.1:8080) replaces the scheme
 * and host of every address built here; unset, each address goes to its real service.
 */
public final class NetworkUtils {

    public static final String API_HOST_SETTING = "sunshine.api.host";

    /** Placeholder: a real OpenWeatherMap app id goes here. */
    private static final String OWM_APP_ID = "YOUR_OWM_APP_ID";

    private static final String OWM_API_HOST = "https://api.openweathermap.org";

    private static final String PLACES_API_HOST = "https://maps.googleapis.com";

    private NetworkUtils() {
    }

    static String host(String realHost) {
        // Read on every call, so setting the property later redirects the next request;
        // MainActivityTest uses this to make a sync fail.
        return System.getProperty(API_HOST_SETTING, realHost);
    }

    /** The Places photo of a stored photo reference. */
    public static URL buildPhotoGmapUrl(String photoRef, Context context) {
        return toUrl(host(PLACES_API_HOST) + "/maps/api/place/photo?maxwidth=800&photoreference=" + photoRef
                + "&key=" + context.getString(R.string.google_maps_key));
    }

    public static URL buildPlaceDetailsUrl(String placeId, Context context) {
        return toUrl(host(PLACES_API_HOST) + "/maps/api/place/details/json?placeid=" + placeId
                + "&key=" + context.getString(R.string.google_maps_key));
    }

    /** The current weather ("weather") or the daily forecast ("forecast/daily") of a city, metric. */
    public static URL buildWeatherUrl(String path, String cityId) {
        // cnt=16 asks for up to 16 days; the forecast table gets as many rows as the list holds.
        return toUrl(host(OWM_API_HOST) + "/data/2.5/" + path + "?id=" + cityId + "&units=metric&cnt=16&appid=" + OWM_APP_ID);
    }

    private static URL toUrl(String address) {
        try {
            return new URL(address);
        } catch (MalformedURLException e) {
            // A malformed address, such as a host setting without a scheme, fails here as an
            // unchecked exception.
            throw new IllegalArgumentException(address, e);
        }
    }

    /** The body of a GET, or an IOException for any answer but 200. */
    public static String getResponseFromHttpUrl(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Any final status but 200 throws before the body is read, so callers never parse an
            // error page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " from " + url.getPath());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response names.
            return body.toString("UTF-8");
        } finally {
            // Runs after success and after the throw above alike.
            connection.disconnect();
        }
    }
}
