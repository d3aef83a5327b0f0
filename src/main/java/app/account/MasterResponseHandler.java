/*
 * Handles the server's mastering result for a preview screen. An invalid response closes the
 * progress dialog and shows a generic error alert. A valid one builds the master data from the
 * "master" object, switches the progress message to buffering and shows the rounded loudness. It
 * then hands both track URLs and both players to prepareTracks. Finally it marks the original
 * track as audible with autoSwitchPending and readyToSend set, and swaps the send and power icons.
 * A missing "master" key makes getJSONObject throw JSONException, which is passed to the caller.
 */
package app.account;

import app.billing.PostJsonTask;
import lorsadex.app.Preview;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import com.alerts.dialog.AlertDialogBuilder;

public class MasterResponseHandler implements PostJsonTask.PostResultCallback {
    public final Preview preview;

    public MasterResponseHandler(Preview activity) {
        preview = activity;
    }

    @Override
    public void onResult(JSONObject result) throws JSONException {
        boolean valid = ResponseValidator.isValidResponse(result, preview.context, preview.hostActivity);

        if (!valid) {
            if (preview.progressDialog.isShowing()) {
                preview.progressDialog.dismiss();
            }

            AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
            alert.setActivity(preview.hostActivity);
            alert.setText(preview.getResources().getString(R.string.something_went_wrong));
            alert.duration = 0;
            alert.build().show();
            return;
        }

        // masterInfo must be assigned first, because the loudness and both URLs below are read
        // from it.
        preview.masterInfo = new Master.MasterData(preview.context, result.getJSONObject("master"));
        preview.progressDialog.messageView.setText(preview.getResources().getString(R.string.buffering));

        // Round the loudness to one decimal place
        double loudness = preview.masterInfo.info.loudness;
        // The exponent sets the number of decimals kept; 10^1 = 10 keeps one.
        double scale = Math.pow(10.0, 1);
        // With a scale of 10, a loudness of 12.345 becomes 123.45, rounds to 123, and gives 12.3.
        double rounded = Math.round(loudness * scale) / scale;
        // This shows Java's double text, so a whole loudness appears as "12.0".
        preview.loudnessFragment.loudnessLabel.setText("" + rounded);
        // The stored loudness is the same rounded value that is shown, not the raw one.
        preview.loudnessFragment.loudness = rounded;

        // VolumeToggleTask clears this flag when it switches to the mastered track.
        preview.autoSwitchPending = true;

        String originalUrl = preview.masterInfo.preview.getOriginalUrl();
        String masteredUrl = preview.masterInfo.preview.getMasteredUrl();

        preview.prepareTracks(originalUrl, masteredUrl, preview.originalPlayer, preview.masteredPlayer);

        // Index 0 means the original is heard, which matches the off icon set on the power button
        // below.
        preview.audibleTrack = 0;
        preview.readyToSend = true;
        preview.sendFab.setImageDrawable(preview.getResources().getDrawable(R.drawable.send));
        preview.powerFab.setImageDrawable(preview.getResources().getDrawable(R.drawable.off));
    }
}
