/*
 * Robolectric tests of the animal photo item, which is view holder 9 of the main list after
 * launch. Tapping the photo steps photoNo through City.ANIMALS and wraps. The play icon shows only
 * when a .wav for the shown animal exists under stubs/bucket/COMMONS. The sound player follows
 * taps and the activity's pause and stop. Each test calls StandIns.start before and StandIns.stop
 * after.
 */
package com.privotra.android.sunshine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnimalTest {

    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // Keeps the most recently created MediaPlayer; JUnit makes a new test instance per test,
        // so each test starts with null.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    private static boolean hasSound(String animal) {
        // Path relative to the working directory; whether the file exists decides the play icon
        // each test expects.
        return new File("stubs/bucket/COMMONS/" + animal + ".wav").isFile();
    }

    @Test
    public void photoStepsAndWrapsAndPlayShowsOnlyForASound() throws Exception {
        final Adapter.ViewHolderPhotoAnimals holder =
                (Adapter.ViewHolderPhotoAnimals) StandIns.holder(StandIns.launch().get(), 9);
        int first = holder.photoNo;
        Drawable shown = null;
        // tap runs from 0 to ANIMALS.length inclusive, so one more photo is checked than there are
        // animals; with 4 animals and first = 2, photoNo must go 2, 3, 0, 1, 2, proving the wrap.
        for (int tap = 0; tap <= City.ANIMALS.length; tap++) {
            assertEquals((first + tap) % City.ANIMALS.length, holder.photoNo);
            // A final copy for the lambda; the wait needs a bitmap that differs from the one shown
            // on the previous step, and a visible view.
            final Drawable before = shown;
            StandIns.waitFor(() -> holder.imageViewAnimal.getDrawable() instanceof BitmapDrawable
                    && holder.imageViewAnimal.getDrawable() != before && holder.imageViewAnimal.getVisibility() == View.VISIBLE);
            shown = holder.imageViewAnimal.getDrawable();
            // Advances the main looper clock one second so posted work settles before the play
            // icon is checked.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(hasSound(City.ANIMALS[holder.photoNo]) ? View.VISIBLE : View.GONE, holder.iconPlay.getVisibility());
            holder.imageViewAnimal.performClick();
            // Right after a tap the play icon is hidden, even when the next animal has a sound.
            assertEquals(View.GONE, holder.iconPlay.getVisibility());
        }
    }

    /** Taps the photo until an animal with a sound shows, and waits for its play icon. */
    private static Adapter.ViewHolderPhotoAnimals animalWithSound(MainActivity activity) throws Exception {
        final Adapter.ViewHolderPhotoAnimals holder = (Adapter.ViewHolderPhotoAnimals) StandIns.holder(activity, 9);
        // Needs at least one animal in City.ANIMALS with a sound file, or this loop does not end.
        while (!hasSound(City.ANIMALS[holder.photoNo])) {
            holder.imageViewAnimal.performClick();
        }
        StandIns.waitFor(() -> holder.iconPlay.getVisibility() == View.VISIBLE);
        return holder;
    }

    @Test
    public void soundThatCannotBeOpenedShowsNoPlay() throws Exception {
        // Every sound file's URI is registered to throw when the player opens it, so whichever
        // animal is reached fails to load its sound.
        for (File sound : new File("stubs/bucket/COMMONS").listFiles((folder, name) -> name.endsWith(".wav"))) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(Uri.fromFile(sound.getAbsoluteFile()).toString()),
                    new IOException("unreadable"));
        }
        final Adapter.ViewHolderPhotoAnimals holder =
                (Adapter.ViewHolderPhotoAnimals) StandIns.holder(StandIns.launch().get(), 9);
        while (!hasSound(City.ANIMALS[holder.photoNo])) {
            holder.imageViewAnimal.performClick();
        }
        // The player is still created before opening fails, which is what this waits for; the icon
        // must then stay hidden.
        StandIns.waitFor(() -> player != null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, holder.iconPlay.getVisibility());
    }

    @Test
    public void playStartsAndStopsAndCompletionsBringTheInterstitial() throws Exception {
        View play = animalWithSound(StandIns.launch().get()).iconPlay;
        // First tap plays; the tap after 300 ms stops the sound and rewinds it to position 0.
        play.performClick();
        assertTrue(player.isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        play.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());

        // Two full plays follow: after the first no toast has appeared, and after the second the
        // latest toast reads "Interstitial ad".
        play.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(StandIns.SOUND_MILLIS));
        assertEquals(0, ShadowToast.shownToastCount());
        play.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(StandIns.SOUND_MILLIS));
        assertEquals("Interstitial ad", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activityPauseRewindsAndStopStopsTheSound() throws Exception {
        ActivityController<MainActivity> controller = StandIns.launch();
        View play = animalWithSound(controller.get()).iconPlay;
        play.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // Pausing the activity halts the sound and rewinds it to 0; after playing again, stopping
        // the activity leaves the player in STOPPED.
        controller.pause();
        shadowOf(getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        play.performClick();
        controller.stop();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }
}
