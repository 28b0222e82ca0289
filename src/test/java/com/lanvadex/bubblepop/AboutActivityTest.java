/*
 * Robolectric tests of the about screen, each run on a fresh activity from the field initializer.
 * The first test checks the toolbar's up navigation and the app name shown with its version. The
 * second checks that tapping the logo starts nothing until the package manager has an activity
 * that can view an https link, and then starts a view intent for the page address.
 */
package com.lanvadex.bubblepop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * JUnit builds a new test instance per test method, so every test gets its own activity
     * already taken through setup, which runs create, start and resume.
     */
    private final AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

    /**
     * A down then an up at the same spot make a click; the view posts that click to the main
     * looper, so idling the looper runs it before the caller asserts.
     */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsToolbarAndNameWithVersion() {
        Toolbar toolbar = activity.findViewById(R.id.ayuda_toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        assertNotNull(actionBar);
        // The mask keeps only the home-as-up bit, so other display options do not affect the
        // check.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertNotNull(toolbar.getNavigationIcon());
        TextView nombre = activity.findViewById(R.id.textViewNombreApp);
        assertEquals(activity.getString(R.string.app_name) + " 1.0", nombre.getText().toString());
    }

    @Test
    public void logoOpensTheWebPageOnlyWhenAnAppCanShowIt() {
        View logo = activity.findViewById(R.id.imageViewLogo);
        tap(logo);
        // No installed activity resolves the view intent yet, so the tap must start nothing and
        // show no toast either.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());

        // A made-up browser whose filter takes ACTION_VIEW with CATEGORY_DEFAULT on https;
        // implicit starts add the default category, so the filter needs it to match.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        tap(logo);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The page address must use https to match the filter registered above.
        assertEquals(Uri.parse(activity.getString(R.string.pickapps_url)), opened.getData());
    }
}
