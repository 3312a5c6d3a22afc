package com.privotra.android.sunshine;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.Glide;
import com.privotra.android.sunshine.util.NetworkUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host side of a run under Robolectric: the web API stand-in with the app's setting pointed at
 * it, each sound of the stand-in bucket registered as the device's media, and MainActivity
 * launched as the program starts it.
 */
final class StandIns {

    static final int SOUND_MILLIS = 1000;
    static final int PREPARE_MILLIS = 100;

    private static standins.WebApiStandIn webApi;

    private StandIns() {
    }

    static void start() throws IOException {
        // One server for the whole JVM: later tests reuse it and its port.
        if (webApi == null) {
            webApi = new standins.WebApiStandIn(new File("stubs/webapi"));
        }
        System.setProperty(NetworkUtils.API_HOST_SETTING, webApi.address());
        // listFiles gives null when the folder is missing, and the loop then throws.
        for (File sound : new File("stubs/bucket/COMMONS").listFiles()) {
            if (sound.getName().endsWith(".wav")) {
                // ShadowMediaPlayer only prepares data sources registered here, so the Uri string
                // must equal the one the app passes. Each sound lasts 1 s and takes 0.1 s to
                // prepare.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(sound.getAbsoluteFile()).toString()),
                        new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, PREPARE_MILLIS));
            }
        }
    }

    /**
     * Ends a test: Glide finishes its loads in flight, and the callbacks they post run now, while
     * the test's application lives, not in the next test's start.
     */
    static void stop() {
        Glide.tearDown();
        shadowOf(getMainLooper()).idle();
    }

    /** Starts MainActivity and waits for its weather sync to fill the list. */
    static ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // An empty list means the weather sync has not delivered yet.
        waitFor(() -> list(activity).getAdapter().getItemCount() > 0);
        return controller;
    }

    static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recyclerview_forecast);
    }

    static RecyclerView.ViewHolder holder(MainActivity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position);
    }

    static View item(MainActivity activity, int position) {
        return holder(activity, position).itemView;
    }

    /** Runs the main looper 0.1 s on at a time, giving background work real time, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 100 rounds: about 5 s of real time and 10 s of looper clock.
        for (int round = 0; round < 100 && !condition.call(); round++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more after the last round, so a condition met in it still passes.
        if (!condition.call()) throw new AssertionError("timed out");
    }
}
