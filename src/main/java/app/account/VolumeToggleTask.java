package app.account;

import lorsadex.app.Preview;
import lorsadex.app.R;
import com.crashlytics.android.Crashlytics;

public class VolumeToggleTask implements Runnable {
    public final Preview preview;

    public VolumeToggleTask(Preview activity) {
        preview = activity;
    }

    @Override
    public void run() {
        try {
            // audibleTrack is 0 while the original is heard and 1 while the mastered track is. At 0
            // it switches to the mastered track; any other value switches back to the original.
            // Only one player is ever audible, at 0.8.
            if (preview.audibleTrack == 0) {
                preview.audibleTrack = 1;
                preview.originalPlayer.setVolume(0, 0);
                preview.masteredPlayer.setVolume(0.8f, 0.8f);
                preview.powerFab.setImageDrawable(preview.getResources().getDrawable(R.drawable.on));
                // The autoSwitchPending flag is cleared only when switching to the mastered track.
                preview.autoSwitchPending = false;
            } else {
                preview.audibleTrack = 0;
                preview.masteredPlayer.setVolume(0, 0);
                preview.originalPlayer.setVolume(0.8f, 0.8f);
                preview.powerFab.setImageDrawable(preview.getResources().getDrawable(R.drawable.off));
            }
        } catch (IllegalStateException ex) {
            // audibleTrack is already flipped by the time a player throws, so the icon and the
            // volumes can fall out of step.
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }
}
