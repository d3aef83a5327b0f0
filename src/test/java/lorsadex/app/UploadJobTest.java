/*
 * Runs the upload flow from both entry points, Main's upload tab and UploadToServer, against the
 * API server. pick plays the user's part in order: it answers the storage permission request,
 * finds the audio picker the screen then starts, clears other started activities and hands the
 * chosen URI back to the screen. answer also waits for the screen the upload ends in. Each test
 * then checks what the server got for the upload and preview actions and what the Preview intent
 * carries.
 */
package lorsadex.app;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import apiserver.ApiServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Pick a track (after the storage permission), upload it, post preview, open Preview. */
public class UploadJobTest extends MasteringJobTest {

    /** Answers the last permission request, then the picker it opens (if any) with the track. */
    private Intent answer(Activity screen, int grant, Uri track) {
        // A refused permission starts no picker, so answer gives null without waiting.
        return pick(screen, grant, track) ? waitForStart(screen) : null;
    }

    private boolean pick(Activity screen, int grant, Uri track) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // One result is passed, so the request is expected to name one permission.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grant});
        ShadowActivity.IntentForResult picker;
        do { // skips the permission request itself
            picker = shadowOf(screen).getNextStartedActivityForResult();
        } while (picker != null && !Intent.ACTION_GET_CONTENT.equals(picker.intent.getAction()));
        if (picker == null) {
            return false;
        }
        assertEquals("audio/*", picker.intent.getType());
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // leaves only what the upload starts
        }
        // receiveResult sends RESULT_OK, with the track as data, to the screen's onActivityResult
        // under the picker's request code.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(track));
        return true;
    }

    @Test
    public void uploadTabSendsTheTrackAndOpensPreview() throws Exception {
        Main main = launch(Main.class);
        main.mainFragment.uploadButton.performClick();
        File track = wav("take.wav");
        Intent next = answer(main, PERMISSION_GRANTED, Uri.fromFile(track));

        assertEquals(Preview.class.getName(), next.getComponent().getClassName());
        // The percentage is read after Preview has started, by which time it must read 100%.
        assertEquals("100%", main.mainFragment.percentageText.getText().toString());
        assertEquals(track.length(), ApiServer.lastBody("upload").getLong("size"));
        // The file name is sent unchanged, while the master's name below drops the extension
        // (take.wav gives take).
        assertEquals("take.wav", ApiServer.lastBody("upload").getString("filename"));
        JSONObject master = new JSONObject(next.getStringExtra("master"));
        // The ID the app posted to preview must be the one passed to Preview inside the master
        // JSON.
        assertEquals(ApiServer.lastBody("preview").getInt("ID"), master.getInt("ID"));
        assertEquals("take", master.getString("name"));
    }

    @Test
    public void uploadScreenShowsARefusalThenUploadsOnceAllowed() throws Exception {
        UploadToServer screen = launch(UploadToServer.class);
        screen.uploadButton.performClick();
        // When the permission is denied no picker starts; the screen shows need_permissions in its
        // alert bar instead.
        assertNull(answer(screen, PERMISSION_DENIED, null));
        assertEquals(screen.getString(R.string.need_permissions), alertBar(screen));

        // A second tap asks again, and this time the flow runs to Preview with exactly one preview
        // request.
        screen.uploadButton.performClick();
        Intent next = answer(screen, PERMISSION_GRANTED, Uri.fromFile(wav("demo.wav")));
        assertEquals(Preview.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", new JSONObject(next.getStringExtra("master")).getString("name"));
        assertEquals(1, ApiServer.requestCount("preview"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTrackWhoseStreamGivesNoSizeIsSentWhole() throws Exception {
        File track = wav("piped.wav");
        Uri uri = Uri.parse("content://media/external/audio/media/7");
        // The track reaches the app only through this stream, so finding the full file length as
        // the upload size shows the size does not come from available().
        shadowOf(context.getContentResolver()).registerInputStream(uri,
                Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(Files.readAllBytes(track.toPath()))))); // available() is 0
        UploadToServer screen = launch(UploadToServer.class);
        screen.uploadButton.performClick();
        Intent next = answer(screen, PERMISSION_GRANTED, uri);
        assertEquals(Preview.class.getName(), next.getComponent().getClassName());
        assertEquals(track.length(), ApiServer.lastBody("upload").getLong("size"));
    }

    @Test
    public void leavingDuringTheUploadStartsTheScreenAfresh() throws Exception {
        UploadToServer screen = launch(UploadToServer.class);
        screen.uploadButton.performClick();
        assertTrue(pick(screen, PERMISSION_GRANTED, Uri.fromFile(wav("left.wav"))));
        // Waits in real time for the upload request to be logged, because pick does not wait for
        // the screen to react.
        assertTrue(ApiServer.awaitRequests("upload", 1, 15000)); // its progress is queued, not shown yet
        // Going back during the upload and confirming with bYes starts UploadToServer anew and
        // finishes the old screen.
        screen.onBackPressed();
        clickDialog(R.id.bYes);
        assertEquals(UploadToServer.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
