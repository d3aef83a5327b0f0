/*
 * Plays a master's original and mastered previews in two MediaPlayers that move together. Each
 * player gets its data source from app_url plus a preview path. The two start, pause, seek and
 * restart together, while the power button only swaps which one is heard. The second test reads
 * the three tabs' fragments and checks that back asks first and stops both players once confirmed.
 * Player state and volume are read through Robolectric's ShadowMediaPlayer.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** The original and the mastered track played together, the three tabs, back. */
public class PreviewJobTest extends MasteringJobTest {

    /**
     * Both players must reach the state, so one lagging player keeps the wait going.
     */
    private static void waitForBoth(Preview preview, State state) {
        waitFor(() -> shadowOf(preview.originalPlayer).getState() == state
                && shadowOf(preview.masteredPlayer).getState() == state);
    }

    private static float volume(MediaPlayer player) {
        // Only the left channel is read, and the tests treat it as the player's volume.
        return shadowOf(player).getLeftVolume();
    }

    @Test
    public void playPauseSeekAndPowerActOnBothPlayers() throws Exception {
        JSONObject master = uploadMaster("take.wav");
        Preview preview = openPreview(master);
        String appUrl = preview.getString(R.string.app_url);
        JSONObject urls = master.getJSONObject("preview");
        assertEquals(DataSource.toDataSource(appUrl + urls.getString("original")),
                shadowOf(preview.originalPlayer).getDataSource());
        assertEquals(DataSource.toDataSource(appUrl + urls.getString("mastered")),
                shadowOf(preview.masteredPlayer).getDataSource());
        waitForBoth(preview, State.STARTED);

        preview.playButton.performClick();
        waitForBoth(preview, State.PAUSED);
        // The progress is set and the touch-release callback is called by hand, the same pair a
        // user drag produces. For progress 50, both players must land on 2000 ms.
        preview.seekBar.setProgress(50);
        preview.onStopTrackingTouch(preview.seekBar);
        waitFor(() -> preview.originalPlayer.getCurrentPosition() == 2000
                && preview.masteredPlayer.getCurrentPosition() == 2000);
        preview.playButton.performClick();
        waitForBoth(preview, State.STARTED);

        // Only one track is heard: the original first, the mastered one after the switch.
        assertEquals(0f, volume(preview.masteredPlayer), 0);
        // Each press swaps the volumes: the heard player drops to 0 and the silent one rises to
        // 0.8, so two presses restore the start.
        preview.powerFab.performClick();
        assertEquals(0f, volume(preview.originalPlayer), 0);
        assertEquals(0.8f, volume(preview.masteredPlayer), 0);
        preview.powerFab.performClick();
        assertEquals(0.8f, volume(preview.originalPlayer), 0);
        assertEquals(0f, volume(preview.masteredPlayer), 0);
    }

    @Test
    public void tabsShowTheMasterAndBackAsksFirst() throws Exception {
        JSONObject master = uploadMaster("take.wav");
        Preview preview = openPreview(master);
        TabLayout tabs = preview.findViewById(R.id.tabs);
        assertEquals(preview.getString(R.string.loudness), tabs.getTabAt(0).getText());
        assertEquals(preview.getString(R.string.eq), tabs.getTabAt(1).getText());
        assertEquals(preview.getString(R.string.tags), tabs.getTabAt(2).getText());
        // Together with 35 giving -7.5 in TuneJobTest, this fits -11.0 + progress × 0.1, that is
        // -11.0 + 20 × 0.1 = -9.0.
        assertEquals("-9.0", preview.loudnessFragment.loudnessLabel.getText().toString());
        assertEquals(20, preview.loudnessFragment.loudnessSeekBar.getProgress());
        assertEquals("0.0", preview.equalizerFragment.lowLabel.getText().toString());
        // EQ progress 100 is the 0.0 dB centre, shown here on the low band's label.
        assertEquals(100, preview.equalizerFragment.hiSeekBar.progress);
        // The title tag starts as the uploaded file name without its extension.
        assertEquals("take", preview.tagEditorFragment.songTitleInput.getText().toString());

        // bNo keeps the screen open; bYes finishes it and must stop both players.
        preview.onBackPressed();
        clickDialog(R.id.bNo);
        assertFalse(preview.isFinishing());
        preview.onBackPressed();
        clickDialog(R.id.bYes);
        assertTrue(preview.isFinishing());
        waitForBoth(preview, State.STOPPED);
    }
}
