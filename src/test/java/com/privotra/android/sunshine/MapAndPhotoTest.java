/*
 * Runs three Robolectric tests against the app's MainActivity with its web calls answered by the
 * local HTTP server that StandIns starts. The first checks that the city photo loads from the
 * saved photo references and moves to the next reference on each tap. The second checks that a
 * failed place sync saves no references or coordinates, and that a reference with no photo hides
 * the photo view. The third checks that the map's layer buttons save layer names and that the
 * coordinates warning appears only when the saved coordinates differ.
 */
package com.privotra.android.sunshine;

import static android.os.Looper.getMainLooper;
import static com.privotra.android.sunshine.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.sync.SyncUtils;
import com.privotra.android.sunshine.util.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MapAndPhotoTest {

    @Before
    public void setUp() throws Exception {
        // This has to run before any launch, because it points NetworkUtils' host setting at the
        // local server and registers the sounds with the media player shadow.
        StandIns.start();
    }

    @After
    public void tearDown() {
        // Finishes Glide's loads and runs their posted callbacks now, so they do not land in the
        // next test.
        StandIns.stop();
    }

    @Test
    public void cityPhotoComesAfterPlacesSyncAndStepsOnTaps() throws Exception {
        final MainActivity activity = StandIns.launch().get();
        StandIns.waitFor(() -> Preferences.getRefsPhotosGmap(activity) != null);
        // Moves the main looper's clock on 4 s so that delayed posts run before the holder is
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        Adapter.ViewHolderPhotoCity holder = (Adapter.ViewHolderPhotoCity) StandIns.holder(activity, 5);
        Object[] refs = Preferences.getRefsPhotosGmap(activity).toArray();
        assertEquals(3, refs.length);
        final ImageView photo = holder.imageViewCity;
        Drawable shown = null;
        // The loop runs refs.length + 1 times, so with 3 references the expected URLs are refs 0,
        // 1, 2 and then refs 0 again through tap % 3. Each round also waits for a new
        // BitmapDrawable, so a tap that loads no new picture times out.
        for (int tap = 0; tap <= refs.length; tap++) {
            assertEquals(NetworkUtils.buildPhotoGmapUrl((String) refs[tap % refs.length], activity), holder.url);
            // On the first round this is null, so any bitmap passes.
            final Drawable before = shown;
            StandIns.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && photo.getDrawable() != before
                    && photo.getVisibility() == View.VISIBLE);
            shown = photo.getDrawable();
            photo.performClick();
        }
    }

    @Test
    public void failedPlacesSyncStoresNothingAndMissingPhotoHides() throws Exception {
        SyncUtils.syncPlaceDetailsGmaps(RuntimeEnvironment.getApplication(), "unknown-place");
        // A fixed half-second wait gives the failed sync time to finish before the checks.
        Thread.sleep(500);
        assertNull(Preferences.getRefsPhotosGmap(RuntimeEnvironment.getApplication()));
        assertNull(Preferences.getLocationCoordinatesGmaps(RuntimeEnvironment.getApplication()));

        // This saves a reference that the photo view cannot load, and the item at position 5 is
        // expected to end up GONE.
        Preferences.saveRefsPhotosGmap(RuntimeEnvironment.getApplication(), Collections.singleton("missing-photo"));
        MainActivity activity = StandIns.launch().get();
        final View photo = StandIns.item(activity, 5).findViewById(R.id.imageViewCityMain);
        StandIns.waitFor(() -> photo.getVisibility() == View.GONE);
    }

    @Test
    public void layerButtonsAndCoordinatesWarning() throws Exception {
        MainActivity activity = StandIns.launch().get();
        View map = StandIns.item(activity, 1);
        assertEquals("", text(map, R.id.mapWarningTextView));
        int[] buttons = {R.id.buttonCloudsLayer, R.id.buttonTempLayer, R.id.buttonWindLayer, R.id.buttonRainLayer};
        String[] layers = {"clouds_new", "temp_new", "wind_new", "precipitation_new"};
        // Buttons and layer names pair up by index: clicking buttons[i] must save layers[i].
        for (int i = 0; i < buttons.length; i++) {
            map.findViewById(buttons[i]).performClick();
            assertEquals(layers[i], Preferences.getPrefMapLayerName(activity));
        }
        // the Places sync of the city photo stores the stand-in's coordinates, which match OWM's
        StandIns.waitFor(() -> Preferences.getLocationCoordinatesGmaps(activity) != null);
        // Launching again rebuilds the map item, so it reads the coordinates that were just saved.
        assertEquals("", text(StandIns.item(StandIns.launch().get(), 1), R.id.mapWarningTextView));

        // These coordinates differ from the weather location, so the warning must start with
        // ATENTIE and show them as "lat 35.0  lon 135.0", with two spaces.
        Preferences.saveLocationCoordinatesGmaps(activity, 35.0, 135.0);
        String warning = text(StandIns.item(StandIns.launch().get(), 1), R.id.mapWarningTextView);
        assertTrue(warning, warning.startsWith("ATENTIE") && warning.contains("GMAPS  lat 35.0  lon 135.0"));
    }
}
