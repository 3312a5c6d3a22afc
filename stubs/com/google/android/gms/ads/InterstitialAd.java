// Stand-in for the interstitial ad service (play-services-ads is not served, and an ad service is
// not rebuilt): loading takes no time, and showing a loaded ad shows a plain toast and uses it up.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.Toast;

public class InterstitialAd {

    private final Context context;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * Loaded at once; the SDK loads asynchronously.
     */
    public void loadAd() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            Toast.makeText(context, "Interstitial ad", Toast.LENGTH_LONG).show();
        }
    }
}
