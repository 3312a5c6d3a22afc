/*
 * Robolectric tests of the main list after launch. They check the today item and later day items,
 * details shown on a tap for five seconds, and sunrise and sunset shown in the city's time zone
 * only for certain times. They also check that the stored list stays when a later sync cannot
 * reach its server. Each test calls StandIns.start before and StandIns.stop after, and items are
 * taken by adapter position.
 */
package com.privotra.android.sunshine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import com.privotra.android.sunshine.data.WeatherDbHelper;
import com.privotra.android.sunshine.util.DateUtils;
import com.privotra.android.sunshine.util.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    /**
     * Reads the text of the TextView with the given id inside an item.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listFillsFromSync() throws Exception {
        MainActivity activity = StandIns.launch().get();
        View today = StandIns.item(activity, 0);
        assertEquals("11\u00B0", text(today, R.id.tempNow));
        assertEquals("few clouds", text(today, R.id.weather_description));
        assertEquals("12\u00B0", text(today, R.id.high_temperature));
        assertEquals("3\u00B0", text(today, R.id.low_temperature));
        View day = StandIns.item(activity, 2);
        // The expected label comes from the same DateUtils call on the expected ms date, so the
        // check holds on any day and in any device zone.
        assertEquals(DateUtils.getFriendlyDateString(activity, 1797130800000L, false), text(day, R.id.dateView));
        assertEquals("15\u00B0", text(day, R.id.high_temperature));
        assertEquals("4\u00B0", text(day, R.id.low_temperature));

        // Position 12 is checked as the last day in the list.
        View last = StandIns.item(activity, 12);
        assertEquals(DateUtils.getFriendlyDateString(activity, 1797822000000L, false), text(last, R.id.dateView));
        assertEquals("18\u00B0", text(last, R.id.high_temperature));
        assertEquals("6\u00B0", text(last, R.id.low_temperature));
    }

    @Test
    public void tapsShowDetailsForFiveSeconds() throws Exception {
        MainActivity activity = StandIns.launch().get();
        View today = StandIns.item(activity, 0).findViewById(R.id.linearLayoutToday);
        // The details can be read right after the tap; after five seconds on the main looper the
        // extra_details view is no longer in the item.
        today.performClick();
        assertEquals("52 %", text(today, R.id.humidity));
        assertEquals("1015 hPa", text(today, R.id.pressure));
        // Utils.getFormattedWind picks the sector as round(degrees / 45) mod 8, so for example
        // 315° gives 7 (NW) and 45° gives 1 (NE).
        assertEquals("4.6 m/s NW", text(today, R.id.wind_measurement));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(today.findViewById(R.id.extra_details));

        View day = StandIns.item(activity, 2).findViewById(R.id.linearLayoutFutureDay);
        day.performClick();
        assertEquals("50 %", text(day, R.id.humidity));
        assertEquals("1013 hPa", text(day, R.id.pressure));
        assertEquals("2.8 m/s NE", text(day, R.id.wind_measurement));
    }

    @Test
    public void sunShownWithCityTimesOnlyInRangeOne() throws Exception {
        TimeZone deviceZone = TimeZone.getDefault();
        // A device zone that differs from City.TIME_ZONE_ID shows that the times are formatted in
        // the city's zone; the finally block restores the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            MainActivity activity = StandIns.launch().get();
            // In seconds, the unit the now table stores sunrise and sunset in.
            long now = System.currentTimeMillis() / 1000;
            // Sunrise an hour ago and sunset in eight hours put now between them, so the sun
            // layout is visible.
            final View today = showSun(activity, now - 3600, now + 8 * 3600);
            StandIns.waitFor(() -> text(today, R.id.sunsetTextView).length() > 0);
            SimpleDateFormat cityTime = new SimpleDateFormat("HH:mm");
            cityTime.setTimeZone(TimeZone.getTimeZone(City.TIME_ZONE_ID));
            assertEquals(cityTime.format((now - 3600) * 1000), text(today, R.id.sunriseTextView));
            assertEquals(cityTime.format((now + 8 * 3600) * 1000), text(today, R.id.sunsetTextView));
            assertEquals(View.VISIBLE, today.findViewById(R.id.sunriseLayout).getVisibility());

            // Both times in the past (12 h and 2 h ago), then both in the future (4 h and 12 h
            // ahead): the layout is GONE each time.
            showSun(activity, now - 12 * 3600, now - 2 * 3600);
            assertEquals(View.GONE, StandIns.item(activity, 0).findViewById(R.id.sunriseLayout).getVisibility());
            showSun(activity, now + 4 * 3600, now + 12 * 3600);
            assertEquals(View.GONE, StandIns.item(activity, 0).findViewById(R.id.sunriseLayout).getVisibility());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    /** Stores other sunrise and sunset times (s) and hands the now cursor on, as a sync does. */
    private static View showSun(MainActivity activity, long sunrise, long sunset) {
        // Only sunrise and sunset change; the other columns of the stored row keep their synced
        // values.
        ContentValues sun = new ContentValues();
        sun.put("sunrise", sunrise);
        sun.put("sunset", sunset);
        WeatherDbHelper db = new WeatherDbHelper(activity);
        // With no where clause the update touches every row of the now table.
        db.getWritableDatabase().update("now", sun, null, null);
        ((Adapter) StandIns.list(activity).getAdapter()).swapCursorNow(db.queryNow());
        // Lets the adapter rebind before the item is fetched.
        shadowOf(getMainLooper()).idle();
        return StandIns.item(activity, 0);
    }

    @Test
    public void failedSyncKeepsTheStoredList() throws Exception {
        // The first launch stores the weather; the property then points every API address at port
        // 1 of the local host, so the second activity's sync fails.
        StandIns.launch();
        System.setProperty(NetworkUtils.API_HOST_SETTING, "http://127.0.0.1:1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the background sync thread real time to fail before the main looper runs; the list
        // must still show the first sync's values.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals("11\u00B0", text(StandIns.item(activity, 0), R.id.tempNow));
        assertEquals("15\u00B0", text(StandIns.item(activity, 2), R.id.high_temperature));
    }
}
