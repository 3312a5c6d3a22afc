/*
 * Runs as a JUnit test with no assertions and prints what the list shows before and after the
 * taps. The settle helper moves real time and the main looper's clock on in step. describe walks
 * each item's view tree and prints its visible text and images. The media player create listener
 * keeps the player so that its state can be printed at the end.
 */
package com.privotra.android.sunshine;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Starts the app: Robolectric, its host here, launches MainActivity against the stand-ins and
 * prints the app's log and what the list shows, then taps the city photo, the animal until one
 * has a sound, and its play icon, as a person would. Run it with: mvn -q test -Dtest=StartMainActivity
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {

    /**
     * Holds the MediaPlayer the app created most recently, as recorded by the create listener.
     */
    private MediaPlayer sound;

    @Test
    public void start() throws Exception {
        // Sends the app's log output to standard output.
        ShadowLog.stream = System.out;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = player);
        StandIns.start();
        MainActivity activity = StandIns.launch().get();
        // Twenty rounds of 100 ms of real sleep, each moving the looper on 250 ms, add up to about
        // 2 s of real time and 5 s of app time.
        settle(5000);
        print(activity, "started");
        StandIns.item(activity, 5).findViewById(R.id.imageViewCityMain).performClick();
        View play = StandIns.item(activity, 9).findViewById(R.id.ic_action_play);
        // Stops as soon as the play icon is visible, or after one tap for each animal, with a 1 s
        // settle after each tap.
        for (int tap = 0; tap < City.ANIMALS.length && play.getVisibility() != View.VISIBLE; tap++) {
            StandIns.item(activity, 9).findViewById(R.id.imageViewAnimals).performClick();
            settle(1000);
        }
        // Play is tapped even if it never became visible.
        play.performClick();
        settle(200);
        print(activity, "after a tap on the city photo, taps on the animal until one has a sound, and one on play");
        System.out.println("sound playing: " + sound.isPlaying());
    }

    /** Lets the app's loads finish and its clock run on by the given time. */
    private static void settle(long millis) throws InterruptedException {
        // millis / 20 is integer division, so settle(200) moves the clock on 10 ms per round.
        for (int round = 0; round < 20; round++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis / 20));
        }
    }

    private static void print(MainActivity activity, String moment) {
        System.out.println("== MainActivity, " + moment);
        for (int position = 0; position < StandIns.list(activity).getAdapter().getItemCount(); position++) {
            StringBuilder line = new StringBuilder(position + ":");
            describe(StandIns.item(activity, position), line);
            System.out.println(line);
        }
    }

    private static void describe(View view, StringBuilder line) {
        // Views that are INVISIBLE or GONE are skipped, along with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // Newlines become spaces so that each item prints on one line. A TextView with empty text
        // adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" [").append(name).append(' ').append(((TextView) view).getText().toString().replace('\n', ' ')).append(']');
        } else if (view instanceof ImageView) {
            line.append(" [").append(name).append(' ').append(describe(((ImageView) view))).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }

    /**
     * Gives the drawable's class name and intrinsic size, for example "BitmapDrawable 64x64", or
     * "empty".
     */
    private static String describe(ImageView view) {
        return view.getDrawable() == null ? "empty"
                : view.getDrawable().getClass().getSimpleName() + " " + view.getDrawable().getIntrinsicWidth()
                + "x" + view.getDrawable().getIntrinsicHeight();
    }
}
