/*
 * Tests the rating prompt that Main shows as a RatingDialog tagged rating, driven by the
 * rating_prompt preferences. The launch count and first-launch time are preset so the next Main
 * launch makes the prompt due. Each test then presses one dialog button and checks the stored
 * flags. Rate opens the store page, later stores a remind date, and never sets the don't-show flag
 * so that a later launch shows no prompt.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.DialogInterface;

import app.account.RatingDialog;

import org.junit.Test;

public class RatingPromptJobTest extends JobTest {

    /** Main after the fifth launch, three days after the first: the prompt is due. */
    private Main mainWithPromptDue() {
        signIn("lu");
        // 4 × 24 × 3600 × 1000L is 345,600,000 ms, four days back; the launch about to happen
        // brings the count to five.
        prompt().edit().putInt("PREF_LAUNCH_COUNT", 4)
                .putLong("PREF_FIRST_LAUNCH", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        Main main = launch(Main.class);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("rating") != null);
        return main;
    }

    private static void press(Main main, int button) {
        // The fragment exists because mainWithPromptDue waited for it. Its dialog is an
        // AlertDialog, whose standard button is clicked.
        RatingDialog dialog = (RatingDialog) main.getSupportFragmentManager().findFragmentByTag("rating");
        assertTrue(dialog.getDialog().isShowing());
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // The condition is always true, so this wait only gives the click's work whatever turn
        // waitFor grants before it checks.
        waitFor(() -> true);
    }

    private SharedPreferences prompt() {
        return context.getSharedPreferences("rating_prompt", 0);
    }

    @Test
    public void rateOpensTheStoreAndIsNotAskedAgain() {
        Main main = mainWithPromptDue();
        press(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=lorsadex.app", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(prompt().getBoolean("PREF_DONT_SHOW_AGAIN", false));
    }

    @Test
    public void laterSetsTheReminder() {
        Main main = mainWithPromptDue();
        press(main, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(prompt().getLong("PREF_REMIND_DATE", 0) > 0);
        assertFalse(prompt().getBoolean("PREF_DONT_SHOW_AGAIN", false));
    }

    @Test
    public void neverIsNotAskedAgain() {
        Main main = mainWithPromptDue();
        press(main, DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(prompt().getBoolean("PREF_DONT_SHOW_AGAIN", false));
        // A fresh launch with the flag set must not add the rating fragment.
        Main next = launch(Main.class);
        waitFor(() -> true);
        assertNull(next.getSupportFragmentManager().findFragmentByTag("rating"));
    }
}
