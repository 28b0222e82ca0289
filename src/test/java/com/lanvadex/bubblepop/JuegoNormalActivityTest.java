/*
 * Robolectric tests of the normal game screen, each rebuilding the activity through startGame
 * after hooking media player creation so players holds the pop player and then the special one.
 * The helpers collect the ToggleButton bubbles from the game layout and tap them, draining the
 * main looper so posted clicks run first. The tests cover the board layout on a fixed screen, the
 * one-time pop and its sound, the end animation with its looping background sample, the three ways
 * the game closes, and the release of all audio. The last test swaps in StreamNumberingSoundPool
 * so it can see which streams are stopped.
 */
package com.lanvadex.bubblepop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class JuegoNormalActivityTest {
    /**
     * Numbers streams apart from samples, as the API does not promise they match, and records
     * which streams are stopped and whether the pool is released.
     */
    @Implements(SoundPool.class)
    public static class StreamNumberingSoundPool extends ShadowSoundPool {
        /**
         * Streams are numbered from 101 on, apart from sample IDs, so the first play returns 101,
         * which the last test looks for.
         */
        int lastStream = 100;
        final List<Integer> stopped = new ArrayList<>();
        boolean released;

        @Override
        @Implementation
        protected int _play(int soundID, float left, float right, int priority, int loop, float rate) {
            // The base call keeps the playback recorded, so getResourcePlaybacks still sees it.
            super._play(soundID, left, right, priority, loop, rate);
            return ++lastStream;
        }

        @Implementation
        protected void stop(int streamID) {
            // Only records the stream; the base shadow is not called.
            stopped.add(streamID);
        }

        @Implementation
        protected void release() {
            released = true;
        }
    }

    /** Players in the order the activity creates them: the pop sound, then the special one. */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<JuegoNormalActivity> controller;
    private JuegoNormalActivity activity;

    @Before
    public void startGame() {
        // Every data source gets an empty MediaInfo, so the shadow players have media info for any
        // resource the activity loads.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // This must be set before setup, because the players are created while the activity
        // starts; tapPopsABubbleOnceWithItsSound relies on their order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(JuegoNormalActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Only ToggleButton children count as bubbles; any other kind of child in the layout is
     * skipped.
     */
    private List<ToggleButton> bubbles() {
        ViewGroup layout = activity.findViewById(R.id.layoutNormal);
        List<ToggleButton> bubbles = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ToggleButton) {
                bubbles.add((ToggleButton) layout.getChildAt(i));
            }
        }
        return bubbles;
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void popAll() {
        for (ToggleButton bubble : bubbles()) {
            tap(bubble);
        }
    }

    /**
     * At mdpi one dp is one pixel. Rows sit at y = 12 + 56 × row, and even rows hold 6 bubbles
     * while odd rows hold 7. Over 11 rows that gives 6 × 6 + 5 × 7 = 71 bubbles.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void boardFillsTheScreenWithOneSpecialBubble() {
        List<ToggleButton> bubbles = bubbles();
        assertEquals(71, bubbles.size());
        Map<Float, Integer> perRow = new HashMap<>();
        int especiales = 0;
        for (ToggleButton bubble : bubbles) {
            assertEquals(56, bubble.getLayoutParams().width);
            // Counts the bubbles sharing each top edge, so every key is one row.
            perRow.merge(bubble.getY(), 1, Integer::sum);
            if ("Especial".equals(bubble.getTag())) {
                especiales++;
            }
        }
        assertEquals(11, perRow.size());
        for (int row = 0; row < 11; row++) {
            assertEquals(row % 2 == 0 ? 6 : 7, (int) perRow.get(12f + 56 * row));
        }
        assertEquals(2f, bubbles.get(0).getX(), 0f);
        assertEquals(12f, bubbles.get(0).getY(), 0f);
        assertEquals(1, especiales);
    }

    @Test
    public void tapPopsABubbleOnceWithItsSound() {
        MediaPlayer pop = players.get(0);
        MediaPlayer especial = players.get(1);
        assertEquals(R.raw.bubblepop, shadowOf(pop).getSourceResId());
        int especialRes = shadowOf(especial).getSourceResId();
        // Assumes the IDs of the special sounds form a run from son01_cat to son12_crow.
        assertTrue(especialRes >= R.raw.son01_cat && especialRes <= R.raw.son12_crow);

        for (ToggleButton bubble : bubbles()) {
            if (!"Especial".equals(bubble.getTag())) {
                tap(bubble);
                assertTrue(bubble.isChecked());
                assertFalse(bubble.isEnabled());
                // The bubble is now disabled, so a second tap must leave it checked and not count
                // again.
                tap(bubble);
                assertTrue(bubble.isChecked());
                break;
            }
        }
        assertTrue(pop.isPlaying());
        assertFalse(especial.isPlaying());

        for (ToggleButton bubble : bubbles()) {
            if ("Especial".equals(bubble.getTag())) {
                tap(bubble);
            }
        }
        assertTrue(especial.isPlaying());
    }

    @Test
    public void lastPopShowsTheEndAnimationWithTheLoop() throws Exception {
        // Reports the background sample as loaded to the pool before the game ends.
        shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.fondosound, true);
        List<ToggleButton> bubbles = bubbles();
        WebView anim = activity.findViewById(R.id.web_view_anim);
        // Bubble 0 is tapped twice and bubbles 1 to n − 2 once. This pops n − 1 distinct bubbles
        // (70 of 71 on a board of that size), and the animation must stay hidden. That shows the
        // repeated tap did not count toward the end.
        tap(bubbles.get(0));
        tap(bubbles.get(0));
        for (int i = 1; i < bubbles.size() - 1; i++) {
            tap(bubbles.get(i));
        }
        assertEquals(View.INVISIBLE, anim.getVisibility());

        tap(bubbles.get(bubbles.size() - 1));
        assertEquals(View.VISIBLE, anim.getVisibility());
        // The address must name an anim_N.html page in the assets folder.
        Matcher url = Pattern.compile("file:///android_asset/(anim_(\\d+)\\.html)")
                .matcher(shadowOf(anim).getLastLoadedUrl());
        assertTrue(url.matches());
        int n = Integer.parseInt(url.group(2));
        assertTrue(n >= 1 && n <= 25);
        // Opening the asset throws if the page does not exist, which fails the test.
        activity.getAssets().open(url.group(1)).close();
        List<ShadowSoundPool.Playback> loop =
                shadowOf(activity.soundPool).getResourcePlaybacks(R.raw.fondosound);
        assertEquals(1, loop.size());
        // In SoundPool a loop count of −1 repeats forever.
        assertEquals(-1, loop.get(0).loop);
    }

    @Test
    public void finishedOrAbandonedGameCloses() {
        popAll();
        // Tapping the finished animation closes the game, and the stub interstitial's log line
        // shows the ad was shown exactly once.
        tap(activity.findViewById(R.id.web_view_anim));
        assertTrue(activity.isFinishing());
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

        // startGame builds a fresh activity; players keeps growing, but this test does not read
        // it.
        startGame();
        popAll();
        // Leaving and coming back after every bubble is popped must also close the game.
        controller.pause().stop().restart().start().resume();
        assertTrue(activity.isFinishing());

        startGame();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = StreamNumberingSoundPool.class)
    public void leavingStopsTheLoopAndReleasesTheAudio() {
        StreamNumberingSoundPool pool = Shadow.extract(activity.soundPool);
        pool.notifyResourceLoaded(R.raw.fondosound, true);
        popAll();
        tap(activity.findViewById(R.id.web_view_anim));
        // No media player plays through the pool, so the background loop is its first stream, 101.
        // The set allows it to be stopped more than once but no other stream.
        assertEquals(Set.of(101), new HashSet<>(pool.stopped));

        controller.pause().stop().destroy();
        assertTrue(pool.released);
        for (MediaPlayer player : players) {
            // Destroying the activity must release every media player, which puts it in the END
            // state.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }
}
