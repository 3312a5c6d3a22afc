package com.privotra.android.sunshine;

/**
 * The one city that the app shows: its OpenWeatherMap id, its time zone and the animals whose
 * photo is COMMONS/&lt;name&gt;.jpg in the app's storage bucket.
 */
public final class City {

    public static final String OWM_CITY_ID = "1850147";

    public static final String TIME_ZONE_ID = "Asia/Tokyo";

    /**
     * AnimalTest expects each photo tap to step through this array in order and wrap after the
     * last.
     */
    public static final String[] ANIMALS = {"crow", "deer", "macaque", "tanuki"};

    private City() {
    }
}
