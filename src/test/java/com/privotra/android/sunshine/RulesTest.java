/*
 * Checks the helper rules behind the list items with fixed inputs. The rules cover dates relative
 * to now, wind speed with a compass direction, rounded temperatures, the icon for each weather
 * condition id, map tile numbers, the coordinate match tolerance and the age of the saved photo
 * references.
 */
package com.privotra.android.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.util.DateUtils;
import com.privotra.android.sunshine.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Collections;

/** The rules that the list's items rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void friendlyDates() {
        long now = System.currentTimeMillis();
        // One day is 86,400,000 ms, and the 1000L makes it a long so the offsets below stay in
        // long arithmetic.
        long day = 24 * 3600 * 1000L;
        assertEquals("Today", DateUtils.getFriendlyDateString(context, now, false));
        // With the flag true, the short date follows "Today, ".
        assertEquals("Today, " + new SimpleDateFormat("EEE, MMM d").format(now), DateUtils.getFriendlyDateString(context, now, true));
        assertEquals("Tomorrow", DateUtils.getFriendlyDateString(context, now + day, false));
        // Six days ahead gives the full weekday name, while seven days ahead and yesterday both
        // fall back to the short date form.
        assertEquals(new SimpleDateFormat("EEEE").format(now + 6 * day), DateUtils.getFriendlyDateString(context, now + 6 * day, false));
        assertEquals(new SimpleDateFormat("EEE, MMM d").format(now + 7 * day), DateUtils.getFriendlyDateString(context, now + 7 * day, false));
        assertEquals(new SimpleDateFormat("EEE, MMM d").format(now - day), DateUtils.getFriendlyDateString(context, now - day, false));
    }

    @Test
    public void windTemperatureAndConditionArt() {
        // Directions close to or equal to 360 degrees give N, 130 gives SE and 270 gives W, with
        // the speed shown to one decimal place.
        assertEquals("3.0 m/s N", Utils.getFormattedWind(context, 3f, 350f));
        assertEquals("3.0 m/s N", Utils.getFormattedWind(context, 3f, 360f));
        assertEquals("0.5 m/s SE", Utils.getFormattedWind(context, 0.5f, 130f));
        assertEquals("12.0 m/s W", Utils.getFormattedWind(context, 12f, 270f));
        // Values round to the nearest whole degree: 21.6 gives 22 and -3.4 gives -3.
        assertEquals("22\u00B0", Utils.formatTemperature(context, 21.6));
        assertEquals("-3\u00B0", Utils.formatTemperature(context, -3.4));
        // Each pair holds a weather condition id and the icon it must map to.
        int[][] art = {{200, R.drawable.ic_storm}, {321, R.drawable.ic_light_rain}, {504, R.drawable.ic_rain},
                {511, R.drawable.ic_snow}, {531, R.drawable.ic_rain}, {622, R.drawable.ic_snow}, {761, R.drawable.ic_fog},
                {781, R.drawable.ic_storm}, {800, R.drawable.ic_clear}, {801, R.drawable.ic_light_clouds},
                {804, R.drawable.ic_cloudy}, {900, R.drawable.ic_storm}};
        for (int[] condition : art) {
            assertEquals("id " + condition[0], condition[1], Utils.getSmallArtResourceIdForWeatherCondition(condition[0]));
        }
    }

    @Test
    public void tilesCoordinatesAndPhotoAge() {
        // The result is zoom/x/y. For London at zoom 10, x = floor((-0.1278 + 180) / 360 × 1024) =
        // floor(511.64) = 511.
        assertEquals("10/511/340", Utils.getTileNumber(51.5074, -0.1278, 10));
        assertEquals("5/29/19", Utils.getTileNumber(-33.8688, 151.2093, 5));
        // Differences of 0.0131 in latitude and 0.0417 in longitude still match, but 0.1895 in
        // latitude or 0.1083 in longitude do not.
        assertTrue(Utils.coordMatch(new double[]{35.6895, 139.6917}, new double[]{35.6764, 139.6500}));
        assertFalse(Utils.coordMatch(new double[]{35.6895, 139.6917}, new double[]{35.5, 139.6917}));
        assertFalse(Utils.coordMatch(new double[]{35.6895, 139.6917}, new double[]{35.6895, 139.8}));

        // With no saved time the references count as old, and after a save they are fresh.
        assertTrue(DateUtils.areOldPhotoRefs(context));
        Preferences.saveRefsPhotosGmap(context, Collections.singleton("ref"));
        assertFalse(DateUtils.areOldPhotoRefs(context));
        // This writes the timestamp straight into the "sunshine" preferences under
        // refs_photos_gmap_time, one second past the maximum age, so the test relies on
        // Preferences using those names.
        context.getSharedPreferences("sunshine", Context.MODE_PRIVATE).edit().putLong("refs_photos_gmap_time",
                System.currentTimeMillis() - DateUtils.PHOTO_REFS_MAX_AGE_MILLIS - 1000).apply();
        assertTrue(DateUtils.areOldPhotoRefs(context));
    }
}
