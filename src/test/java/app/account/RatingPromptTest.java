/*
 * Drives RatingPrompt.show() through the helper shows(), which rewrites the prompt's stored state,
 * applies thresholds of 5 launches, 3 days and 10 reminder days, and reports whether the "rating"
 * fragment appeared. Each test then walks the edges of one rule.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import lorsadex.app.content;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** When the rating prompt is due: launches and days, the reminder, "never" and debug. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    private static final long DAY = 24 * 3600 * 1000L;

    /** Shows a prompt with Main's thresholds over the given stored state; true when it opened. */
    private static boolean shows(int launches, long firstLaunchDaysAgo, long remindDaysAgo,
                                 boolean never, boolean debug) {
        content activity = Robolectric.buildActivity(content.class).setup().get();
        RatingPrompt prompt = new RatingPrompt(activity);
        long now = System.currentTimeMillis();
        // clear() wipes state left by the previous call, since every prompt uses the same
        // preferences file. A negative days value leaves that key unset, and commit writes
        // synchronously before show() reads the values.
        SharedPreferences.Editor stored = prompt.preferences.edit().clear()
                .putInt("PREF_LAUNCH_COUNT", launches).putBoolean("PREF_DONT_SHOW_AGAIN", never);
        if (firstLaunchDaysAgo >= 0) {
            stored.putLong("PREF_FIRST_LAUNCH", now - firstLaunchDaysAgo * DAY);
        }
        if (remindDaysAgo >= 0) {
            stored.putLong("PREF_REMIND_DATE", now - remindDaysAgo * DAY);
        }
        stored.commit();
        prompt.launchThreshold = 5;
        prompt.daysThreshold = 3;
        prompt.remindThreshold = 10;
        prompt.debug = debug;
        prompt.show();
        // DialogFragment.show commits its transaction later, so the main looper is idled before
        // the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The launch is counted whether or not the dialog opened.
        assertEquals(launches + 1, prompt.preferences.getInt("PREF_LAUNCH_COUNT", 0));
        return activity.getSupportFragmentManager().findFragmentByTag("rating") != null;
    }

    @Test
    public void launchesAndDaysMustBothBeReached() {
        assertFalse(shows(0, -1, -1, false, false));
        assertFalse(shows(3, 30, -1, false, false));
        assertFalse(shows(9, 2, -1, false, false));
        // 4 stored launches become 5 inside show(), so both thresholds are met exactly; 3 launches
        // at 30 days and 9 launches at 2 days each miss one.
        assertTrue(shows(4, 3, -1, false, false));
    }

    @Test
    public void aReminderWaitsItsOwnDays() {
        assertFalse(shows(20, 30, 9, false, false));
        // A reminder exactly 10 days old is due even with a single launch, because the reminder
        // test ignores launches.
        assertTrue(shows(0, 0, 10, false, false));
    }

    @Test
    public void neverWinsUnlessDebug() {
        assertFalse(shows(20, 30, -1, true, false));
        assertTrue(shows(0, 0, -1, true, true));
    }
}
