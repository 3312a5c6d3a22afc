/*
 * Builds the forecast screen around a vertical RecyclerView whose Adapter receives two cursors
 * from WeatherDbHelper: the forecast rows and the current-weather row. onCreate shows what is
 * already stored and then starts a background weather sync. The sync's callback runs on the main
 * thread and reloads both cursors. The pause, stop and destroy callbacks are passed on to the
 * adapter after the framework call. The static interstitial helper keeps one ad object across
 * activities.
 */
package com.privotra.android.sunshine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;
import com.privotra.android.sunshine.data.WeatherDbHelper;
import com.privotra.android.sunshine.sync.SyncUtils;
import com.privotra.android.sunshine.util.LogUtils;

/** Shows the city's weather list from the stored weather, and syncs it at start. */
public class MainActivity extends Activity implements Adapter.AdapterOnClickHandler {

    private static final String TAG = LogUtils.makeLogTag(MainActivity.class);

    /**
     * Static, so it outlives each activity; it is built on the application context so that it
     * holds no activity.
     */
    private static InterstitialAd interstitialAd;

    private Adapter adapter;
    private WeatherDbHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView recyclerView = findViewById(R.id.recyclerview_forecast);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter(this, this);
        recyclerView.setAdapter(adapter);
        dbHelper = new WeatherDbHelper(this);
        // Runs before the sync so the stored weather shows at once; when the sync fails its
        // callback never runs and this list stays.
        loadWeather();
        SyncUtils.syncWeather(this, new Runnable() {
            @Override
            public void run() {
                loadWeather();
            }
        });
    }

    private void loadWeather() {
        adapter.swapCursor(dbHelper.queryForecast());
        adapter.swapCursorNow(dbHelper.queryNow());
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapter.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.onDestroy();
    }

    @Override
    public void onClick(View view) {
        LogUtils.LOGD(TAG, "clicked " + getResources().getResourceEntryName(view.getId()));
    }

    /** Loads an interstitial ad when none is loaded, and shows it once one is. */
    static void loadOrShowInterstitial(Context context) {
        // The first call only creates and loads the ad; a later call shows it once isLoaded
        // reports true, otherwise it loads again.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context.getApplicationContext());
        }
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd();
        }
    }
}
