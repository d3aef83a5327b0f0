/*
 * Checks Preview's tuning tabs. Changing loudness, EQ or tags swaps the send button's icon to
 * update. Pressing it posts update with the new values, reloads the players and labels from the
 * answer, and restores the send icon. A free account may change loudness and tags, but turning an
 * EQ knob opens the upgrade dialog and the value stays 0.0. A pro account keeps the EQ change, and
 * reopening with the answered master puts the knob back at the saved value.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import apiserver.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

/** Loudness, EQ and tags turn send into update; update posts them and reloads. */
public class TuneJobTest extends MasteringJobTest {

    /** Drags a knob to its right middle (+6.7 dB) and lets go. */
    private static void turnUp(CircularSeekBar knob) {
        // Down and up at the same spot and time, with no move between, act as a tap at the knob's
        // right edge, halfway down.
        long t = SystemClock.uptimeMillis();
        float x = knob.getWidth(), y = knob.getHeight() / 2f;
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static boolean upgradeAsked(Preview preview) {
        // Every dialog shown so far is checked, because the one still showing may not be the
        // latest. Dialogs without tvTitle are passed over.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(R.id.tvTitle);
            if (d.isShowing() && title != null
                    && preview.getString(R.string.upgrade_title).equals(title.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    private static int fabIcon(Preview preview) {
        // The icon is identified by the drawable resource it was created from.
        return shadowOf(preview.sendFab.getDrawable()).getCreatedFromResId();
    }

    private static JSONObject update(Preview preview) {
        preview.sendFab.performClick();
        // Waits for exactly the first update, so the helper fits one call per test. It also waits
        // for readyToSend, so the answer has been applied before the body is read.
        waitFor(() -> ApiServer.requestCount("update") == 1 && preview.readyToSend);
        return ApiServer.lastBody("update");
    }

    @Test
    public void freeUserTunesLoudnessAndTagsButEqGoesBack() throws Exception {
        Preview preview = openPreview(uploadMaster("take.wav"));
        assertEquals(R.drawable.send, fabIcon(preview));

        turnUp(preview.equalizerFragment.lowSeekBar);
        assertTrue(upgradeAsked(preview));
        assertEquals("0.0", preview.equalizerFragment.lowLabel.getText().toString());

        // Progress 35 gives -7.5 dB at 0.1 dB per step from -11.0: -11.0 + 35 × 0.1 = -7.5.
        preview.loudnessFragment.loudnessSeekBar.setProgress(35);
        assertEquals("-7.5", preview.loudnessFragment.loudnessLabel.getText().toString());
        assertEquals(R.drawable.update, fabIcon(preview));
        preview.tagEditorFragment.songTitleInput.setText("Song");
        preview.tagEditorFragment.artistInput.setText("Ada");

        JSONObject sent = update(preview);
        assertEquals(-7.5, sent.getJSONObject("info").getDouble("loudness"), 0);
        assertEquals(0, sent.getJSONObject("EQ").getDouble("low"), 0);
        // The name sent is built from the tags as artist, a dash, then title.
        assertEquals("Ada - Song", sent.getString("name"));
        assertEquals("Song", sent.getJSONObject("meta").getString("song-name"));

        // The answer reloads the players with the new preview and the label with its loudness.
        String answered = ApiServer.lastRequest("update").answerJson().getJSONObject("master")
                .getJSONObject("preview").getString("mastered");
        // The answered preview path ends in ?v=2, so the player URL differs from the first load
        // and must have been set again.
        assertTrue(answered.endsWith("?v=2"));
        assertEquals(DataSource.toDataSource(preview.getString(R.string.app_url) + answered),
                shadowOf(preview.masteredPlayer).getDataSource());
        assertEquals("-7.5", preview.loudnessFragment.loudnessLabel.getText().toString());
        assertEquals(R.drawable.send, fabIcon(preview));
    }

    @Test
    public void premiumUserUpdatesTheEq() throws Exception {
        ApiServer.state().setSubscription("mia", "pro", "month");
        // Called after the plan is set and before the preview opens.
        init();
        Preview preview = openPreview(uploadMaster("take.wav"));
        turnUp(preview.equalizerFragment.hiSeekBar);
        assertFalse(upgradeAsked(preview));
        assertEquals("6.7", preview.equalizerFragment.hiLabel.getText().toString());
        assertEquals(R.drawable.update, fabIcon(preview));

        assertEquals(6.7, update(preview).getJSONObject("EQ").getDouble("hi"), 0);
        // The tuned value is also kept in the preview's masterInfo.
        assertEquals(6.7, preview.masterInfo.equalizer.high, 0);
        // Reopened, the knob sits at the saved value.
        Preview reopened = openPreview(
                ApiServer.lastRequest("update").answerJson().getJSONObject("master"));
        assertEquals("6.7", reopened.equalizerFragment.hiLabel.getText().toString());
        // Progress is 100 plus 10 per dB: 100 + 6.7 × 10 = 167.
        assertEquals(167, reopened.equalizerFragment.hiSeekBar.progress);
    }
}
