/*
 * Feeds a RecyclerView with a mixed weather list: a today card, a static map with a switchable
 * weather overlay, a city photo, an animal photo with an optional sound, and one card per forecast
 * day. Two cursors supply the data: cursorForecast sets the item count and fills the day cards,
 * while cursorNow fills only the today card; the host hands both in through swapCursor and
 * swapCursorNow. getItemViewType pins the special cards to fixed positions and getForecastRow
 * turns every other position back into a forecast row, so the two methods change together. Images
 * load through Glide, and one adapter-wide MediaPlayer plays animal sounds; the host forwards
 * onPause, onStop and onDestroy to control it. Every click handler first reports the clicked view
 * to AdapterOnClickHandler and then does its own work.
 */
package com.privotra.android.sunshine;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.sync.SyncUtils;
import com.privotra.android.sunshine.util.DateUtils;
import com.privotra.android.sunshine.util.GlideApp;
import com.privotra.android.sunshine.util.LogUtils;
import com.privotra.android.sunshine.util.NetworkUtils;
import com.privotra.android.sunshine.util.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Each view type has its own ViewHolder inner class and its own bind method. The holders read
 * adapter state such as cursors, the player and the context directly, so they are non-static inner
 * classes.
 */
public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder. An unknown code makes either method throw IllegalArgumentException.
     */
    private static final int VIEW_TYPE_PHOTO_MAIN = 0;
    private static final int VIEW_TYPE_TODAY = 1;
    private static final int VIEW_TYPE_FUTURE_DAY = 2;
    private static final int VIEW_TYPE_MAP = 3;
    private static final int VIEW_TYPE_PHOTO_ANIMALS = 4;

    /**
     * Milliseconds an inflated extra_details panel stays attached before a posted Runnable removes
     * it, here 5 s.
     */
    private  static final long TIME_OF_EXTRA_DETAILS_VIEW = 5000;

    private static final String TAG = LogUtils.makeLogTag(Adapter.class);

    /**
     * Current conditions, read only at row 0. It may be null, and then the today card shows only
     * the forecast high and low.
     */
    private Cursor cursorNow;
    /**
     * Daily forecast rows. Binding and clicks both move its position, so every read of a column
     * must come after a moveToPosition in the same call chain.
     */
    private Cursor cursorForecast;

    /**
     * One player shared by all animal holders. Every path that releases it also sets it to null,
     * and each method checks for null before use.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Download URL of the current animal's sound. It is cleared when the photo changes, so the
     * play button does nothing until a new URL arrives.
     */
    private String soundUrl;

    /**
     * Receives each clicked view before the holder's own handling.
     */
    final private AdapterOnClickHandler clickHandler;

    interface AdapterOnClickHandler {
        void onClick(View date);
    }

    /**
     * Used for inflation, resources, preferences and Glide requests across all holders.
     */
    Context context;

    Adapter(@NonNull Context context, AdapterOnClickHandler clickHandler) {
        this.context = context;
        this.clickHandler = clickHandler;
    }

    /**
     * Each layout is inflated with attachToRoot false because RecyclerView attaches the view
     * itself. Several holders do real work in their constructors: they read preferences, pick a
     * random photo or start a sync. That work runs once per created holder, not on every bind.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        switch (viewType) {
            case VIEW_TYPE_PHOTO_MAIN:
                view = LayoutInflater.from(context).inflate(R.layout.list_item_photo_main, parent, false);
                view.setFocusable(true);
                viewHolder = new ViewHolderPhotoCity(view);
                break;
            case VIEW_TYPE_TODAY:
                view = LayoutInflater.from(context).inflate(R.layout.list_item_today, parent, false);
                view.setFocusable(true);
                viewHolder = new ViewHolderToday(view);
                break;
            case VIEW_TYPE_FUTURE_DAY:
                view = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
                view.setFocusable(true);
                viewHolder = new ViewHolderFutureDay(view);
                break;
            case VIEW_TYPE_MAP:
                view = LayoutInflater.from(context).inflate(R.layout.list_item_map, parent, false);
                view.setFocusable(true);
                viewHolder = new ViewHolderMap(view);
                break;

            case VIEW_TYPE_PHOTO_ANIMALS:
                view = LayoutInflater.from(context).inflate(R.layout.list_item_photo_animals, parent, false);
                view.setFocusable(true);
                viewHolder = new ViewHolderPhotoAnimals(view);
                break;
            default:
                throw new IllegalArgumentException("Invalid view type, value of " + viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The type is recomputed from the position. It matches the holder because RecyclerView
        // created that holder from the same getItemViewType result.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_PHOTO_MAIN:
                bindViewPhotoCity((ViewHolderPhotoCity) viewHolder);
                break;
            case VIEW_TYPE_TODAY:
                bindToday((ViewHolderToday) viewHolder);
                break;

            case VIEW_TYPE_FUTURE_DAY:
                // Future days need the forecast row rather than the list position; for example,
                // position 6 maps to row 4.
                int dayPosition = getForecastRow(position);
                bindFutureDay((ViewHolderFutureDay) viewHolder, dayPosition);
                break;
            case VIEW_TYPE_MAP:
                bindMapView((ViewHolderMap) viewHolder);
                break;

            case VIEW_TYPE_PHOTO_ANIMALS:
                bindViewAnimals((ViewHolderPhotoAnimals) viewHolder);
                break;
            default:
                throw new IllegalArgumentException("Invalid view type, value of " + viewType);
        }
    }

    /**
     * Shows one city photo chosen from the stored photo references. Tapping it moves to the next
     * reference and reloads.
     */
    class ViewHolderPhotoCity extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageViewCity;

        /**
         * Index into the array made from the reference set. url is built from it and stays null
         * when the set is empty.
         */
        int cityPhotoNo;
        URL url;

        ViewHolderPhotoCity(View view) {
            super(view);
            imageViewCity = view.findViewById(R.id.imageViewCityMain);


            // A null set means no references have been stored yet. An empty set gives no URL and
            // no click listener.
            Set<String> photosRefs = Preferences.getRefsPhotosGmap(context);
            if (photosRefs == null) {
                LogUtils.LOGE(TAG, "photoRefs == null");
                // Requests place details for a fixed place id through SyncUtils, then retries
                // reading the references once after a delay.
                SyncUtils.syncPlaceDetailsGmaps(context, "ChIJ51cu8IcbXWARiRtXIothAS4");
                trySettingPhotoDelayed();
            } else {
                if (photosRefs.size() > 0) {
                    // Random start index in the range 0 to size minus 1, so each created holder
                    // may show a different photo.
                    cityPhotoNo = new Random().nextInt(photosRefs.size());
                    url = getCityPhotoURL(cityPhotoNo, photosRefs);
                    imageViewCity.setOnClickListener(this);
                }
                // Stale references trigger a background refresh, while the current set is still
                // used for this holder.
                if (DateUtils.areOldPhotoRefs(context)) {
                    SyncUtils.syncPlaceDetailsGmaps(context, "ChIJ51cu8IcbXWARiRtXIothAS4");
                }
            }
        }

        @Override
        public void onClick(View view) {
            clickHandler.onClick(view);
            // The set is read again on every click, so the wrap check uses its current size.
            Set<String> photosRefs = Preferences.getRefsPhotosGmap(context);
            cityPhotoNo++;
            // Wraps to the start; for example, with 3 references the index goes 2, 3, then resets
            // to 0. It also resets if the set shrank below the old index.
            if (cityPhotoNo >= photosRefs.size()) cityPhotoNo = 0;
            url = getCityPhotoURL(cityPhotoNo, photosRefs);
            bindViewPhotoCity(this);
        }

        /**
         * Single retry 4000 ms later on a Handler tied to the constructing thread's looper. It
         * always starts at index 0. If references are still missing it only logs, and the image
         * stays unbound with no click listener.
         */
        private void trySettingPhotoDelayed() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Set<String> photosRefs = Preferences.getRefsPhotosGmap(context);
                    if (photosRefs != null) {
                        url = getCityPhotoURL(0, photosRefs);
                        bindViewPhotoCity(ViewHolderPhotoCity.this);
                        imageViewCity.setOnClickListener(ViewHolderPhotoCity.this);
                    } else {
                        LogUtils.LOGE(TAG, "photoRefs == null");
                    }
                }
            }, 4000);
        }
    }

    /**
     * Loads viewHolder.url into the image, so the URL must be set before this is called.
     */
    private void bindViewPhotoCity(final ViewHolderPhotoCity viewHolder) {
        if (viewHolder.imageViewCity.getContext() != null) {
            GlideApp.with(viewHolder.imageViewCity)
                    .load(viewHolder.url)
                    .placeholder(viewHolder.imageViewCity.getDrawable())
                    .transition(GenericTransitionOptions.with(android.R.anim.slide_in_left))
                    .transforms(new CenterCrop(), new RoundedCorners(20))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener((new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable>
                                target, boolean isFirstResource) {
                            // A failed load hides the image entirely. Returning false leaves
                            // Glide's default target handling in place.
                            viewHolder.imageViewCity.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // A successful load makes the image visible again, undoing any earlier
                            // failure that hid it.
                            viewHolder.imageViewCity.setVisibility(View.VISIBLE);
                            return false;
                        }
                    }))
                    .into(viewHolder.imageViewCity);
        }
    }

    /**
     * Today card: current temperature, description, icon, a wind-driven rotating image, forecast
     * high and low, and a sun drawn along a horizon arc. A tap shows extra details for a few
     * seconds.
     */
    class ViewHolderToday extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView iconView, sun, horizont, millView;
        TextView textViewNow, textViewSunrise, textViewSunset;
        View sunriseLayout;

        TextView descriptionView, highTempView, lowTempView;
        ViewHolderToday(View view) {
            super(view);
            iconView = view.findViewById(R.id.weather_icon);
            sun = view.findViewById(R.id.icon_sun);
            horizont = view.findViewById(R.id.horizont);
            millView = view.findViewById(R.id.mill);
            sunriseLayout = view.findViewById(R.id.sunriseLayout);
            textViewNow = view.findViewById(R.id.tempNow);
            textViewSunrise = view.findViewById(R.id.sunriseTextView);
            textViewSunset = view.findViewById(R.id.sunsetTextView);
            descriptionView = view.findViewById(R.id.weather_description);
            highTempView = view.findViewById(R.id.high_temperature);
            lowTempView = view.findViewById(R.id.low_temperature);
            // The listener sits on linearLayoutToday, so onClick receives that LinearLayout, and
            // the cast below depends on this.
            view.findViewById(R.id.linearLayoutToday).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickHandler.onClick(v);
            final LinearLayout linearLayout = (LinearLayout) v;
            // The panel is added only when none is present, so repeated taps within 5 s never
            // stack panels.
            if (linearLayout.findViewById(R.id.extra_details) == null) {
                // Requires current data. moveToPosition(0) also positions cursorNow for
                // bindTodayExtrasToUI, which reads without moving it.
                if (cursorNow != null && cursorNow.moveToPosition(0)) {
                    final View details = LayoutInflater.from(linearLayout.getContext())
                            .inflate(R.layout.extra_details, linearLayout, false);
                    linearLayout.addView(details);
                    bindTodayExtrasToUI(linearLayout);
                    // After TIME_OF_EXTRA_DETAILS_VIEW the panel is removed, but only if one is
                    // still found inside the layout.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (linearLayout.findViewById(R.id.extra_details) != null) {
                                linearLayout.removeView(details);
                            }
                        }
                    }, TIME_OF_EXTRA_DETAILS_VIEW);
                }
            }
        }
    }

    /**
     * bindToday is only reached when getItemCount is positive, and that requires cursorForecast to
     * be non-null. This is why cursorForecast is used here without a null check.
     */
    private void bindToday(final ViewHolderToday holderToday) {
        // high and low temperature come from the first forecast row, the current values from cursorNow
        if (cursorForecast.moveToPosition(0)) {
            double highTempInCelsius = cursorForecast.getDouble(1);
            String high = Utils.formatTemperature(context, highTempInCelsius);
            String highA11y = context.getString(R.string.a11y_high_temp, high);
            holderToday.highTempView.setText(high);
            holderToday.highTempView.setContentDescription(highA11y);

            double lowTempInCelsius = cursorForecast.getDouble(2);
            String low = Utils.formatTemperature(context, lowTempInCelsius);
            String lowA11y = context.getString(R.string.a11y_low_temp, low);
            holderToday.lowTempView.setText(low);
            holderToday.lowTempView.setContentDescription(lowA11y);
        }

        if (cursorNow != null && cursorNow.moveToPosition(0)) {
            // cursorNow columns are read by fixed index: 1 description, 2 icon code, 3
            // temperature, 6 and 7 wind speed and angle, 9 and 10 sunrise and sunset.
            final double tempNow = cursorNow.getDouble(3);
            String tempFormatted = Utils.formatTemperature(context, tempNow);
            holderToday.textViewNow.setText(tempFormatted);
            String tempA11y = context.getString(R.string.a11y_temp_now, tempFormatted);
            holderToday.textViewNow.setContentDescription(tempA11y);

            float windSpeed = cursorNow.getFloat(6);
            float windAngle = cursorNow.getFloat(7);
            // Wind speed is normalized before it is passed to Utils.rotate together with the wind
            // angle.
            Utils.rotate(holderToday.millView, Utils.normalize(windSpeed), windAngle);

            String description = cursorNow.getString(1);
            String descriptionA11y = context.getString(R.string.a11y_forecast, description);
            holderToday.descriptionView.setText(description);
            holderToday.descriptionView.setContentDescription(descriptionA11y);

            String icon_owm = cursorNow.getString(2);
            String url_OWM_icon = Utils.buildUrlIconsOWM(icon_owm);
            // The condition icon is fetched from a URL built from the icon code in column 2.
            Glide.with(holderToday.iconView).load(url_OWM_icon).into(holderToday.iconView);


            // Sunrise and sunset are stored in seconds and converted to milliseconds for
            // comparison with System.currentTimeMillis; for example, 1700000000 s becomes
            // 1700000000000 ms.
            final long sunriseMillsUTC = cursorNow.getLong(9)*1000L;
            final long sunsetMillsUTC = cursorNow.getLong(10)*1000L;
            int sunPosition = getSunRange(sunriseMillsUTC, sunsetMillsUTC);
            // the sun on the horizon is shown only in range 1
            if (sunPosition == 1) {
                holderToday.sunriseLayout.setVisibility(View.VISIBLE);
                String sun_icon_owm = Utils.buildUrlIconsOWM("01d");
                // The sun is positioned 1200 ms after its icon is ready. positionSunOnHorizont
                // also writes the sunrise and sunset texts, so those appear only after a
                // successful icon load.
                Glide.with(holderToday.sun)
                        .load(sun_icon_owm)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        positionSunOnHorizont(sunriseMillsUTC, sunsetMillsUTC, holderToday);
                                    }
                                }, 1200);
                                return false;
                            }
                        })
                        .into(holderToday.sun);
            } else {
                // In ranges 0 and 2 the whole sunrise layout is hidden.
                holderToday.sunriseLayout.setVisibility(View.GONE);
            }
        }
    }

    // 2: more than 1h after sunset, 1: from 3h before sunrise on, 0: earlier
    private int getSunRange(long sunriseMillsUTC, long sunsetMillsUTC) {
        // Example with sunrise at 06:00 and sunset at 20:00: at 21:30 the result is 2; at 20:30
        // and at 04:00 it is 1; at 02:00 it is 0. Range 1 therefore covers the whole day up to one
        // hour after sunset.
        long nowUtc = System.currentTimeMillis();
        long leftBarrier, rightBarrier;
        // leftBarrier is tested first, so any time past sunset plus one hour returns 2, even
        // though it is also past rightBarrier.
        leftBarrier = sunsetMillsUTC + (long) 1000 * 60*60;
        rightBarrier = sunriseMillsUTC - (long) 1000 * 60*60*3;
        // moon starts 1h after sunset
        // sunrise range starts 3h before sunrise

        return nowUtc > leftBarrier ? 2 :  nowUtc > rightBarrier ? 1 : 0;
    }

    /**
     * Places the sun icon on an arc over the horizon image and shows sunrise and sunset as clock
     * times in the city.
     */
    private void positionSunOnHorizont(long sunriseTimeMillsUTC, long sunsetTimeMillsUTC, ViewHolderToday holderToday) {
        // Dimension values come back in pixels, so x and y are pixel offsets.
        float horizontWidth = context.getResources().getDimensionPixelSize(R.dimen.icon_horizont_width);
        int sunDimPx = context.getResources().getDimensionPixelSize(R.dimen.icon_sun_size);

        int padding = context.getResources().getDimensionPixelSize(R.dimen.sunriseLayoutPadding);
        float x;
        float y;
        long dayLight = sunsetTimeMillsUTC - sunriseTimeMillsUTC;

        long timeSinceSunrise = System.currentTimeMillis() - sunriseTimeMillsUTC;

        // Fraction of daylight already passed. For example, 3 h after sunrise with 12 h of
        // daylight gives 0.25. The value is negative before sunrise and above 1 after sunset, both
        // of which range 1 allows.
        float passedDay = (float)  timeSinceSunrise / dayLight;
        x = passedDay * horizontWidth;
        float steepness = 1.3f;
        // parabola over the horizon, lowest at midday
        y = (float) ((Math.pow(steepness*(passedDay - .5f), 2) + 0.2f) * horizontWidth);

        // The icon is centered on the computed point, and the padding shifts x to match the
        // layout. With width 100 px, y is 20 at midday and 62.25 at sunrise; since screen y grows
        // downward, midday is the highest point.
        holderToday.sun.setX((x - sunDimPx / 2) + padding);
        holderToday.sun.setY(y - sunDimPx / 2 );
        String sunriseTimeStringCityLocal, sunsetTimeStringCityLocal;

        // Picks the locale's preferred hour and minute pattern, such as a 12 h or 24 h clock.
        String formatHM = DateFormat.getBestDateTimePattern(Locale.getDefault(), "HH mm");

        // Shifts each instant by the city offset minus the device offset from DateUtils.
        // SimpleDateFormat then prints the result in the device's default zone.
        long sunriseTimeCityLocal = sunriseTimeMillsUTC + DateUtils.getCityOffsetMillis() - DateUtils.getDeviceUTCoffset();
        long sunsetTimeCityLocal = sunsetTimeMillsUTC + DateUtils.getCityOffsetMillis() - DateUtils.getDeviceUTCoffset();

        sunriseTimeStringCityLocal = new SimpleDateFormat(formatHM, Locale.getDefault()).format(sunriseTimeCityLocal);
        sunsetTimeStringCityLocal = new SimpleDateFormat(formatHM, Locale.getDefault()).format(sunsetTimeCityLocal);

        holderToday.textViewSunrise.setText(sunriseTimeStringCityLocal);
        holderToday.textViewSunset.setText(sunsetTimeStringCityLocal);

    }

    /**
     * Card for one forecast day. A tap shows that day's humidity, pressure and wind for a few
     * seconds.
     */
    class ViewHolderFutureDay extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView iconView;
        final TextView dateView;
        final TextView highTempView;
        final TextView lowTempView;
        LinearLayout linearLayout;

        ViewHolderFutureDay(View view) {
            super(view);
            iconView = view.findViewById(R.id.weather_icon);
            dateView = view.findViewById(R.id.dateView);
            highTempView = view.findViewById(R.id.high_temperature);
            lowTempView = view.findViewById(R.id.low_temperature);
            // The listener is on linearLayoutFutureDay, so onClick receives that LinearLayout, and
            // the cast there depends on this.
            view.findViewById(R.id.linearLayoutFutureDay).setOnClickListener(this);
            linearLayout = view.findViewById(R.id.linearLayoutFutureDay);
        }

        @Override
        public void onClick(View v) {
            clickHandler.onClick(v);
            if (v.findViewById(R.id.extra_details) == null) {
                // getAdapterPosition can return -1 while the item is being removed or rebound.
                // getForecastRow then returns -1, moveToPosition fails, and nothing is added.
                int adapterPos = getAdapterPosition();
                int dayPosition = getForecastRow(adapterPos);
                // Moving the cursor here is what lets bindExtrasToUI read this day's row without a
                // position of its own.
                if (cursorForecast.moveToPosition(dayPosition)) {

                    final LinearLayout linearLayout = (LinearLayout) v;
                    final View details = LayoutInflater.from(v.getContext())
                            .inflate(R.layout.extra_details, linearLayout, false);
                    linearLayout.addView(details);
                    bindExtrasToUI(v);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Removal runs unconditionally after TIME_OF_EXTRA_DETAILS_VIEW.
                            // Unlike the today card, it does not check whether the panel is still
                            // attached.
                            linearLayout.removeView(details);
                        }
                    }, TIME_OF_EXTRA_DETAILS_VIEW);
                }
            }
        }
    }

    /**
     * When the row does not exist, moveToPosition returns false and this method sets none of the
     * views.
     */
    private void bindFutureDay(ViewHolderFutureDay viewHolderFutureDay, int position) {
        // need to move cursorForecast to forecast position
        if (cursorForecast.moveToPosition(position)) {
            long dateInMillis = cursorForecast.getLong(0);
            // The friendly date string comes from column 0, a time in milliseconds.
            String dateString = DateUtils.getFriendlyDateString(context, dateInMillis, false);
            viewHolderFutureDay.dateView.setText(dateString);

            // set high temperature
            double highTempInCelsius = cursorForecast.getDouble(1);
            String high = Utils.formatTemperature(context, highTempInCelsius);
            String highA11y = context.getString(R.string.a11y_high_temp, high);
            viewHolderFutureDay.highTempView.setText(high);
            viewHolderFutureDay.highTempView.setContentDescription(highA11y);

            // Column 3 holds a weather condition id, which Utils maps to a small drawable
            // resource.
            int weatherId = cursorForecast.getInt(3);
            int weatherImageId = Utils.getSmallArtResourceIdForWeatherCondition(weatherId);

            viewHolderFutureDay.iconView.setImageResource(weatherImageId);
            // set low temperature
            double lowTempInCelsius = cursorForecast.getDouble(2);
            String low = Utils.formatTemperature(context, lowTempInCelsius);
            String lowA11y = context.getString(R.string.a11y_low_temp, low);
            viewHolderFutureDay.lowTempView.setText(low);
            viewHolderFutureDay.lowTempView.setContentDescription(lowA11y);

        }
    }

    /**
     * Shows a static map centered on the stored location, with one of four weather overlay tiles
     * on top. All URLs are built once in the constructor.
     */
    class ViewHolderMap extends RecyclerView.ViewHolder implements View.OnClickListener {

        String gMapUrl;
        String tileNumbers;
        ImageView mapImageView, layerView;
        double[] coordinatesOWM;

        View buttonLayerRain, buttonLayerClouds, buttonLayerTemp, buttonLayerWind;

        ViewHolderMap(View view) {
            super(view);
            mapImageView = view.findViewById(R.id.viewMap);
            layerView = view.findViewById(R.id.layerImageView);
            // The array holds latitude at index 0 and longitude at index 1, and both URLs below
            // read it in that order.
            coordinatesOWM = Preferences.getLocationCoordinatesOWM(context);
            String lat = Double.toString(coordinatesOWM[0]);
            String lon =  Double.toString(coordinatesOWM[1]);

            // getDimension returns pixels as a float, and the cast truncates it for the size
            // parameter.
            int mapWidth = (int) context.getResources().getDimension(R.dimen.map_width);
            int mapHeight = (int) context.getResources().getDimension(R.dimen.map_height);

            String zoom = "6";
            // For example, lat 44.43, lon 26.1 and a 400x300 map give
            // "center=44.43,26.1&markers=44.43,26.1&zoom=6&size=400x300&key=" followed by the
            // resource key.
            gMapUrl =
                    "https://maps.googleapis.com/maps/api/staticmap?" +
                            "center=" + lat + "," + lon +
                            "&markers=" + lat + "," + lon +
                            "&zoom=" + zoom +
                            "&size=" + mapWidth + "x" + mapHeight +
                            "&key=" + context.getString(R.string.google_maps_key);
            // The log keeps only the text before "&key=", so the key is never written to the log.
            LogUtils.LOGD(TAG, "gmap url tile " + gMapUrl.substring(0, gMapUrl.indexOf("&key=")));

            // for open street

            tileNumbers = Utils.getTileNumber(coordinatesOWM[0], coordinatesOWM[1], 5);
            // tileNumbers, computed at zoom 5, is kept in a field for showWeatherLayer. The same
            // path forms this tile URL for the log.
            String osmTileUrl = "https://tile.openstreetmap.org/" + tileNumbers +
                    ".png";
            LogUtils.LOGD(TAG, "owm osm url tile " + osmTileUrl);

            buttonLayerRain = view.findViewById(R.id.buttonRainLayer);
            buttonLayerClouds = view.findViewById(R.id.buttonCloudsLayer);
            buttonLayerTemp = view.findViewById(R.id.buttonTempLayer);
            buttonLayerWind = view.findViewById(R.id.buttonWindLayer);

            // All four buttons share this holder's onClick, which tells them apart by view id.
            buttonLayerRain.setOnClickListener(this);
            buttonLayerClouds.setOnClickListener(this);
            buttonLayerTemp.setOnClickListener(this);
            buttonLayerWind.setOnClickListener(this);

            // The coordinate check runs once per created holder, not on each bind.
            warnIfNotMatch(view);
        }

        /**
         * With no stored gmaps coordinates, the check is skipped.
         */
        private void warnIfNotMatch(View view) {
            double[] coordinatesGmaps = Preferences.getLocationCoordinatesGmaps(context);
            if (coordinatesGmaps != null) showWarning(coordinatesGmaps, coordinatesOWM, view);
        }

        final void showWarning(double[] coordGMAPS, double[] coordOWM, View view) {
            // Utils.coordMatch decides whether the pairs agree. On a match the warning view is
            // left untouched.
            if (!Utils.coordMatch(coordOWM, coordGMAPS)) {
                // The pattern keeps one fraction digit, so 44.43 prints as "44.4".
                DecimalFormat df = new DecimalFormat(".#");
                TextView mapWarningTextView = view.findViewById(R.id.mapWarningTextView);
                mapWarningTextView.setText(
                        "ATENTIE" + "\n" +
                                "coord lat/lon nu se potrivesc" + "\n" +
                                "posibil id-uri gresite" + "\n" +
                                "OWM    lat " + df.format(coordOWM[0]) + "  lon " + df.format(coordOWM[1]) + "\n" +
                                "GMAPS  lat " + df.format(coordGMAPS[0]) + "  lon " + df.format(coordGMAPS[1]));
            }

        }

        @Override
        public void onClick(View view) {
            clickHandler.onClick(view);
            // An unrecognized id leaves this null, and the click then changes nothing besides the
            // handler callback.
            String layerPrefToSave = null;
            int id = view.getId();
            if (id == R.id.buttonRainLayer){
                layerPrefToSave = "precipitation_new";
            } else if (id == R.id.buttonCloudsLayer) {
                layerPrefToSave = "clouds_new";
            } else if (id == R.id.buttonTempLayer) {
                layerPrefToSave = "temp_new";
            } else if (id == R.id.buttonWindLayer) {
                layerPrefToSave = "wind_new";
            }
            if (layerPrefToSave != null) {
                // The layer is shown first and then saved. bindMapView reads the saved name on
                // later binds, so the choice persists.
                showWeatherLayer(this, layerPrefToSave);
                Preferences.savePrefMapLayerName(context, layerPrefToSave);
            }
        }
    }

    /**
     * The overlay depends on the base map: it is requested only after the map loads, and a failed
     * map hides the map and all four buttons.
     */
    private void bindMapView(final ViewHolderMap holder) {
        GlideApp.with(holder.mapImageView).load(holder.gMapUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        holder.mapImageView.setVisibility(View.GONE);
                        holder.buttonLayerRain.setVisibility(View.GONE);
                        holder.buttonLayerClouds.setVisibility(View.GONE);
                        holder.buttonLayerTemp.setVisibility(View.GONE);
                        holder.buttonLayerWind.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The saved layer name decides the first overlay shown after each
                        // successful map load.
                        String layerName =  Preferences.getPrefMapLayerName(context);
                        showWeatherLayer(holder, layerName);
                        holder.buttonLayerRain.setVisibility(View.VISIBLE);
                        holder.buttonLayerClouds.setVisibility(View.VISIBLE);
                        holder.buttonLayerTemp.setVisibility(View.VISIBLE);
                        holder.buttonLayerWind.setVisibility(View.VISIBLE);
                        holder.mapImageView.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .transforms(new CenterCrop(), new RoundedCorners(20))
                .transition(GenericTransitionOptions.with(android.R.anim.slide_in_left))
                .into(holder.mapImageView);
    }

    private void showWeatherLayer(ViewHolderMap holder, String layerName) {
        String appid = "YOUR_OWM_APP_ID";
       // URL layout is map/<layerName>/<tileNumbers>.png?appid=<appid>, for example
       // map/clouds_new/<tileNumbers>.png.
       String owmCloudsLayerUrl =
                "https://tile.openweathermap.org/map/"
                        + layerName
                        + "/"
                        + holder.tileNumbers
                        + ".png"
                        + "?appid=" + appid;
       // The log keeps only the text before "?appid=", so the id is left out of the log.
       LogUtils.LOGD(TAG, "layer tile url  " + owmCloudsLayerUrl.substring(0, owmCloudsLayerUrl.indexOf("?appid=")));
        GlideApp.with(holder.layerView)
                .load(owmCloudsLayerUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transforms(new CenterCrop(), new RoundedCorners(20) )
                .into( holder.layerView);
    }

    /**
     * Shows a photo from City.ANIMALS with a play icon for its sound. Tapping the photo advances
     * to the next animal, and tapping the icon starts or stops the sound.
     */
    class ViewHolderPhotoAnimals extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageViewAnimal, iconPlay;

        int photoNo;

        ViewHolderPhotoAnimals(View view) {
            super(view);

            imageViewAnimal = view.findViewById(R.id.imageViewAnimals);
            iconPlay = view.findViewById(R.id.ic_action_play);
            // Random start index in the range 0 to ANIMALS.length minus 1.
            photoNo = new Random().nextInt(City.ANIMALS.length);
            imageViewAnimal.setOnClickListener(this);
            iconPlay.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            clickHandler.onClick(view);
            int id = view.getId();
            if (id == R.id.imageViewAnimals) {
                photoNo ++;
                // Wraps past the end; for example, with 4 animals the index goes 3, 4, then resets
                // to 0.
                if (photoNo > City.ANIMALS.length - 1) photoNo = 0;
                // The icon, player and URL are cleared before rebinding so the previous animal's
                // sound cannot play with the new photo. The icon returns only once the new sound
                // is prepared.
                iconPlay.setVisibility(View.GONE);
                if ( mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                soundUrl = null;
                bindViewAnimals(this);
            } else if (id == R.id.ic_action_play) {
                // Taps on play do nothing until tryLoadSound has stored a URL.
                if ( soundUrl != null ) {
                    startStopMediaPlayer(soundUrl, iconPlay);
                }

            }

        }
    }

    /**
     * The image is read from Firebase Storage at COMMONS/<animal>.jpg. The sound is only fetched
     * after the image loads, so a failed image also means no sound and a hidden card.
     */
    private void bindViewAnimals(final ViewHolderPhotoAnimals holder) {

        final String animal = City.ANIMALS[holder.photoNo];
        StorageReference ref = FirebaseStorage.getInstance().getReference()
                .child("COMMONS").
                        child(animal + ".jpg");
        LogUtils.LOGD(TAG, "ref animals " + ref);
        GlideApp.with(context).load(ref)
                .listener((new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable>
                            target, boolean isFirstResource) {
                        LogUtils.LOGD(TAG, "imageViewBackgr failed to load ");
                        holder.imageViewAnimal.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Sound loading starts only after the photo is ready.
                        tryLoadSound(animal, holder);
                        holder.imageViewAnimal.setVisibility(View.VISIBLE);
                        return  false;
                    }
                }))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(holder.imageViewAnimal.getDrawable())
                .transition(GenericTransitionOptions.with(android.R.anim.slide_in_left))
                .transforms(new CenterCrop(), new RoundedCorners(20))
                .into(holder.imageViewAnimal);
    }

    /**
     * Example: 10 forecast rows give 13 items at positions 0 to 12, and position 12 maps back to
     * row 9.
     */
    @Override
    public int getItemCount(){
        // One list item per forecast row, plus the map and the two photo items. With no forecast
        // rows the list is empty.
        return cursorForecast == null || cursorForecast.getCount() == 0 ? 0 : cursorForecast.getCount() + 3;
    }

    /**
     * With 10 forecast rows, positions 2–4, 6–8 and 10–12 are future days.
     */
    @Override
    public int getItemViewType(int position) {
        // These slot numbers must stay in step with the thresholds in getForecastRow. Moving a
        // slot here without changing them there shifts every forecast row.
        if (position == 0) return VIEW_TYPE_TODAY;
        else if (position == 1) return VIEW_TYPE_MAP;
        else if (position == 5) return VIEW_TYPE_PHOTO_MAIN;
        else if (position == 9) return VIEW_TYPE_PHOTO_ANIMALS;
        else return VIEW_TYPE_FUTURE_DAY;
    }

    /**
     * A null cursor is allowed and empties the list through getItemCount. notifyDataSetChanged
     * rebinds every visible item, since row mapping depends on the count.
     */
    void swapCursor(Cursor newCursor) {
        cursorForecast = newCursor;
        notifyDataSetChanged();
    }

    /**
     * Only position 0 reads cursorNow, so only that item is refreshed.
     */
    void swapCursorNow(Cursor newCursor) {
        cursorNow = newCursor;
        notifyItemChanged(0);
    }

    // maps an adapter position to its forecast row, skipping the map and photo items
    private int getForecastRow(int position) {
        // Position 0 maps to row 0, the row that today reads for high and low. The first future
        // day, at position 2, reads row 1.
        if (position < 1) return position;
        // Skips the map at position 1; for example, position 3 maps to row 2.
        if (position < 5) return position - 1;
        // Also skips the city photo at position 5; for example, position 7 maps to row 5.
        if (position < 9) return position - 2;
        // Also skips the animal photo at position 9; for example, position 12 maps to row 9. A
        // negative position falls through the first test and comes back unchanged.
        return position - 3;
    }

    /**
     * Reads cursorNow at whatever row it is on, so the caller must move it to row 0 first. v is
     * the today layout; findViewById searches its descendants, which include the panel just added.
     */
    private void bindTodayExtrasToUI(View v) {
        // humidity
        TextView humidView = v.findViewById(R.id.humidity);
        TextView humidViewLabel = v.findViewById(R.id.humidity_label);

        // Humidity is read from column 5 and pressure from column 4 of cursorNow.
        float humidityToday = cursorNow.getFloat(5);
        String humidityFormat = context.getString(R.string.format_humidity, humidityToday);
        String humidityA11y = context.getString(R.string.a11y_humidity, humidityFormat);
        humidView.setText(humidityFormat);
        humidView.setContentDescription(humidityA11y);
        humidViewLabel.setContentDescription(humidityA11y);

        float pressureTod = cursorNow.getFloat(4);
        String pressureFormat = context.getString(R.string.format_pressure, pressureTod);
        String pressureA11y = context.getString(R.string.a11y_pressure, pressureFormat);
        TextView pressureView = v.findViewById(R.id.pressure);
        TextView pressureViewLabel = v.findViewById(R.id.pressure_label);
        pressureView.setText(pressureFormat);
        pressureView.setContentDescription(pressureA11y);
        pressureViewLabel.setContentDescription(pressureA11y);

        float windSpeedTod = cursorNow.getFloat(6);
        float windAngleTod = cursorNow.getFloat(7);
        String windSpeedFormat = Utils.getFormattedWind(context, windSpeedTod, windAngleTod);
        String windSpeedA11y = context.getString(R.string.a11y_wind, windSpeedFormat);
        TextView windLabel = v.findViewById(R.id.wind_label);
        TextView windSpeedView = v.findViewById(R.id.wind_measurement);
        windSpeedView.setText(windSpeedFormat);
        windSpeedView.setContentDescription(windSpeedA11y);
        windLabel.setContentDescription(windSpeedA11y);

    }

    /**
     * Reads cursorForecast at its current row, so the caller must position it on the tapped day
     * first. Humidity, pressure and wind come from columns 7, 8, 5 and 6.
     */
    private void bindExtrasToUI(View v) {
        // humidity
        TextView humidView = v.findViewById(R.id.humidity);
        TextView humidViewLabel = v.findViewById(R.id.humidity_label);
        float humidity = cursorForecast.getFloat(7);
        String humidityFormat = context.getString(R.string.format_humidity, humidity);
        String humidityA11y = context.getString(R.string.a11y_humidity, humidityFormat);
        humidView.setText(humidityFormat);
        humidView.setContentDescription(humidityA11y);
        humidViewLabel.setContentDescription(humidityA11y);

        float pressure = cursorForecast.getFloat(8);
        String pressureFormat = context.getString(R.string.format_pressure, pressure);
        String pressureA11y = context.getString(R.string.a11y_pressure, pressureFormat);
        TextView pressureView = v.findViewById(R.id.pressure);
        TextView pressureViewLabel = v.findViewById(R.id.pressure_label);
        pressureView.setText(pressureFormat);
        pressureView.setContentDescription(pressureA11y);
        pressureViewLabel.setContentDescription(pressureA11y);

        float windSpeed = cursorForecast.getFloat(5);
        float windAngle = cursorForecast.getFloat(6);
        String windSpeedFormat = Utils.getFormattedWind(context, windSpeed, windAngle);
        String windSpeedA11y = context.getString(R.string.a11y_wind, windSpeedFormat);
        TextView windLabel = v.findViewById(R.id.wind_label);
        TextView windSpeedView = v.findViewById(R.id.wind_measurement);
        windSpeedView.setText(windSpeedFormat);
        windSpeedView.setContentDescription(windSpeedA11y);
        windLabel.setContentDescription(windSpeedA11y);

    }

    /**
     * Returns null for an empty set. photoNumber must be below the set size, or the array access
     * throws ArrayIndexOutOfBoundsException; all callers keep it in range by using a random index
     * below size, wrapping, or using 0.
     */
    private URL getCityPhotoURL(int photoNumber, Set<String> photosRefs) {
        URL url = null;
        if (photosRefs.iterator().hasNext()) {

            Object[] elements =  photosRefs.toArray();
            String photoRef = (String) elements[photoNumber];
            // NetworkUtils turns the stored reference into the photo URL.
            url = NetworkUtils.buildPhotoGmapUrl (photoRef, context) ;
        }
        return url;
    }

    /**
     * Rewinding after the pause means the next start plays the sound from the beginning.
     */
    void onPause() {
        if ( mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
    }

    /**
     * After stop, MediaPlayer must be prepared again before it can start.
     */
    void onStop() {
        if ( mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Releasing and nulling the player lets the next play tap build a fresh one.
     */
    void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Fetches the download URL of the animal's sound and prepares the player on success. On
     * failure it hides the play icon and drops any previous player.
     */
    private void tryLoadSound(final String animal, final  ViewHolderPhotoAnimals viewHolder) {

        // Utils.getSoundReference supplies the Storage location for this animal's sound.
        StorageReference reference = Utils.getSoundReference(animal);
        reference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                // The URL is stored so a later play tap can prepare the player again after it has
                // been released.
                soundUrl = uri.toString();
                prepareMediaPlayer(soundUrl, viewHolder.iconPlay);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                LogUtils.LOGE(TAG, "no sound or download sound failed");
                // Hiding the icon and releasing the player keep a previous animal's sound from
                // playing with this photo.
                viewHolder.iconPlay.setVisibility(View.GONE);
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

            }
        });
    }

    /**
     * Reuses the player through reset, which returns it to the idle state so setDataSource is
     * allowed, or creates a new one.
     */
    private void prepareMediaPlayer(String soundUrl, final ImageView iconPlay) {
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
        else mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(soundUrl);
        } catch (IOException e) {
            e.printStackTrace();
            // On IOException the player is dropped and the play icon stays hidden, because only
            // onPrepared shows it.
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }

        // The icon becomes visible only after prepare completes, so a visible icon means the
        // player can start.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                iconPlay.setVisibility(View.VISIBLE);
            }
        });
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        mediaPlayer.setAudioAttributes(audioAttributes);
        // On completion the player rewinds to 0 and calls MainActivity.loadOrShowInterstitial with
        // the adapter's context.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.seekTo(0);
                MainActivity.loadOrShowInterstitial(context);
            }
        });

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener. The released player is nulled so other methods skip it.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mediaPlayer.release();
                mediaPlayer = null;
                return true;
            }
        });
        // prepareAsync returns at once; onPrepared runs later and shows the icon.
        mediaPlayer.prepareAsync();
    }

    /**
     * With no player, this only prepares one, and playback waits for the next tap. A playing sound
     * is paused and rewound. Otherwise the sound starts.
     */
    private void startStopMediaPlayer(final String soundUrl, final ImageView iconPlay){
        if (mediaPlayer == null) {
            prepareMediaPlayer(soundUrl, iconPlay);
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        } else {
            try {
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}
