package com.privotra.android.sunshine.util;

import android.content.Context;

import com.privotra.android.sunshine.City;
import com.privotra.android.sunshine.R;
import com.privotra.android.sunshine.data.Preferences;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class DateUtils {

    /** Stored Places photo references older than this are synced again. */
    public static final long PHOTO_REFS_MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(7);

    private static final long DAY_IN_MILLIS = TimeUnit.DAYS.toMillis(1);

    private DateUtils() {
    }

    public static boolean areOldPhotoRefs(Context context) {
        // Also true when no time was ever stored, because the stored time then reads as 0.
        return System.currentTimeMillis() - Preferences.getRefsPhotosGmapTime(context) > PHOTO_REFS_MAX_AGE_MILLIS;
    }

    /** The city time zone's offset from UTC now, in ms. */
    public static long getCityOffsetMillis() {
        // Includes daylight saving time at this instant, so the value can change through the year.
        return TimeZone.getTimeZone(City.TIME_ZONE_ID).getOffset(System.currentTimeMillis());
    }

    /** The device time zone's offset from UTC now, in ms. */
    public static long getDeviceUTCoffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /**
     * Today, tomorrow, the weekday for the rest of the week, or a date for later days, each by
     * the device's calendar. A full date follows today and tomorrow when showFullDate is set.
     */
    public static String getFriendlyDateString(Context context, long dateInMillis, boolean showFullDate) {
        // Counts calendar days by the device's local midnight, not 24-hour spans: 23:30 today and
        // 00:30 tomorrow are 1 day apart.
        long daysFromToday = localDay(dateInMillis) - localDay(System.currentTimeMillis());
        String date = new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(dateInMillis);
        if (daysFromToday == 0 || daysFromToday == 1) {
            String day = context.getString(daysFromToday == 0 ? R.string.today : R.string.tomorrow);
            return showFullDate ? day + ", " + date : day;
        } else if (daysFromToday > 1 && daysFromToday < 7) {
            return new SimpleDateFormat("EEEE", Locale.getDefault()).format(dateInMillis);
        }
        return date;
    }

    private static long localDay(long millis) {
        // Adding the zone offset before dividing makes the day number change at local midnight; in
        // UTC+9, 14:59 UTC and 15:00 UTC fall on different days.
        return (millis + TimeZone.getDefault().getOffset(millis)) / DAY_IN_MILLIS;
    }
}
