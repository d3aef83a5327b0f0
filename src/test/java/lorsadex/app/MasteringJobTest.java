/*
 * Shared setup and helpers for tests of the mastering flow. Before each test, media players are
 * made to prepare instantly, a user is signed in and StartActivity runs, so prices and plan are
 * stored first. Helpers write a short WAV to the cache dir and upload it through the app's own
 * UploadTask, or post actions with its JsonHttpClient. Either way the server sees the stored
 * token. Masters are then moved to finished or in progress on ApiServer. The remaining helpers
 * open Preview or read the alert bar and dialog buttons, idling the main looper first so queued UI
 * work has run.
 */
package lorsadex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.account.AppUtils;
import app.billing.JsonHttpClient;
import app.billing.UploadTask;

import apiserver.ApiServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Base of the mastering job tests: a signed-in user, a short track, and players that prepare. */
public abstract class MasteringJobTest extends JobTest {

    /**
     * Order matters: the player provider is set before anything plays, and init needs the
     * signed-in user.
     */
    @Before
    public void playersPrepare() {
        // Every url the app plays is a 4 s track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        signIn("mia");
        init();
    }

    /** Starts the app as the launcher does: init stores the prices and the plan, then Main. */
    protected void init() {
        waitForStart(launch(StartActivity.class));
    }

    /** A quarter second of a 440 Hz tone, 8 kHz 16-bit mono WAV, in the app's cache dir. */
    protected File wav(String name) throws IOException {
        // 2000 samples at 8000 Hz give the quarter second, 0.25 s.
        int samples = 2000;
        // A 44-byte header plus 2 bytes per sample: 44 + 4000 = 4044 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Standard RIFF/WAVE header: chunk size 36 + data size, fmt size 16, PCM format 1, one
        // channel, 8000 Hz, byte rate 8000 × 2 = 16000, block align 2, 16 bits, then the data size
        // 4000.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // The peak of 8000 fits well inside a signed 16-bit sample (max 32767); i / 8000.0 is
            // the time in seconds of sample i.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        }
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** Uploads a track with the app's UploadTask and returns the master the server made. */
    protected JSONObject uploadMaster(String name) throws Exception {
        // The upload goes to the app's built URL with the stored token, so it reaches the server
        // as the signed-in user.
        UploadTask task = new UploadTask(AppUtils.buildApiUrl("upload", context),
                new FileInputStream(wav(name)), AppUtils.getStoredToken(context), name);
        // The listener ignores progress and the upload result; this test reads the return value
        // instead.
        task.listener = new UploadTask.UploadListener() {
            public void onProgress(Integer... percent) {
            }

            public void onUploaded(JSONObject location) {
            }
        };
        // doInBackground runs synchronously on the test thread, so the master is ready when this
        // returns; its result must be a JSONObject holding "master".
        return ((JSONObject) task.doInBackground(new Object[0])).getJSONObject("master");
    }

    /** Posts an action as the app's JSON client does. */
    protected void post(String action, JSONObject body) throws Exception {
        new JsonHttpClient().postJson(AppUtils.buildApiUrl(action, context), body,
                AppUtils.getStoredToken(context));
    }

    /** A master that went through the stand-in mastering (a "private" one). */
    protected JSONObject mastered(String name) throws Exception {
        JSONObject master = uploadMaster(name);
        // The ID the server assigned is what it needs to mark that master finished.
        ApiServer.state().finishMastering(master.getInt("ID"));
        return master;
    }

    /** A finished master in the device's cache, and a second one the server is mastering. */
    protected void cacheOneAndMasterAnother() throws Exception {
        mastered("old.wav");
        // The cache is written before the second upload, so it holds only the finished master.
        // Screens then show one row from the cache before the server's answer adds the second.
        context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                .putString("master_data", ApiServer.state().masters("mia").toString()).commit();
        JSONObject fresh = uploadMaster("fresh.wav");
        // With a free master allowed, posting send-delay for the new upload starts its mastering
        // on the server.
        ApiServer.state().setFreeMaster("mia", true);
        post("send-delay", fresh);
    }

    protected Preview openPreview(JSONObject master) {
        Preview preview = launch(Preview.class,
                new Intent(context, Preview.class).putExtra("master", master.toString()));
        // Preview shows a progress dialog while loading; tests act only once it has closed.
        waitFor(() -> !preview.progressDialog.isShowing());
        return preview;
    }

    /** The text of the alert bar the screen shows, or null. */
    protected static String alertBar(Activity activity) {
        // Idling lets a queued Snackbar be laid out before its text view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Clicks a button of the dialog shown last (R.id.bYes, bNo, bMaybe...). */
    protected static void clickDialog(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        // Idling runs whatever the click queued, so callers can assert on its result at once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
