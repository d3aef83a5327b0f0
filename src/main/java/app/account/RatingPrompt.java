/*
 * Decides on each call to show() whether the rating dialog is due, from counters kept in its own
 * preferences file, and hands the dialog this object as its host. Settings arrive through public
 * fields, which must be set before show() because it reads them at that moment. Once a reminder
 * date is stored, it replaces the launch and days test entirely, and remindLater() is what writes
 * it.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import androidx.fragment.app.FragmentActivity;

/**
 * Asks the user to rate the app. show() counts a launch and opens a RatingDialog once the app has
 * been launched launchThreshold times and daysThreshold days have passed since the first launch.
 * "Later" (remindLater) waits remindThreshold days before asking again; "rate" and "never" write
 * PREF_DONT_SHOW_AGAIN, after which it is never shown. debug shows it on every call.
 * No screen records events, so eventThreshold has nothing to count.
 */
public class RatingPrompt implements RatingDialog.RatingDialogHost {

    public interface RatingPromptListener {
        void onRate();
        void onLater();
        void onNever();
    }

    public FragmentActivity context;
    public SharedPreferences preferences;
    public RatingPromptListener listener;
    public int launchThreshold;
    public int daysThreshold;
    public int eventThreshold;
    public int remindThreshold;
    public boolean debug;
    public boolean dismissOnCancel;
    public String title;
    public String message;
    public String yesLabel;
    public String laterLabel;
    public String neverLabel;

    public RatingPrompt(FragmentActivity activity) {
        context = activity;
        preferences = activity.getSharedPreferences("rating_prompt", Context.MODE_PRIVATE);
    }

    public void show() {
        long now = System.currentTimeMillis();
        // The launch is counted and saved before the due test, even when the dialog ends up
        // hidden. The first call stores now as PREF_FIRST_LAUNCH, and later calls keep the stored
        // value.
        int launches = preferences.getInt("PREF_LAUNCH_COUNT", 0) + 1;
        long firstLaunch = preferences.getLong("PREF_FIRST_LAUNCH", now);
        long remindDate = preferences.getLong("PREF_REMIND_DATE", 0);
        preferences.edit().putInt("PREF_LAUNCH_COUNT", launches).putLong("PREF_FIRST_LAUNCH", firstLaunch).apply();

        long day = DateUtils.DAY_IN_MILLIS;
        boolean due;
        if (remindDate > 0) {
            // With remindThreshold 10, a reminder written 9 days ago is not due and one written 10
            // days ago is. Launches no longer matter once a reminder exists.
            due = now - remindDate >= remindThreshold * day;
        } else {
            due = launches >= launchThreshold && now - firstLaunch >= daysThreshold * day;
        }
        // debug skips both the never flag and the due test, but the launch has already been
        // counted above.
        if (!debug && (preferences.getBoolean("PREF_DONT_SHOW_AGAIN", false) || !due)) {
            return;
        }

        RatingDialog dialog = new RatingDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.positiveText = yesLabel;
        dialog.negativeText = laterLabel;
        dialog.neutralText = neverLabel;
        dialog.listener = this;
        dialog.show(context.getSupportFragmentManager(), "rating");
    }

    public void remindLater() {
        preferences.edit().putLong("PREF_REMIND_DATE", System.currentTimeMillis()).apply();
        if (listener != null) {
            listener.onLater();
        }
    }
}
