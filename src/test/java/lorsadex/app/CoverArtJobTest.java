/*
 * Follows the cover art flow on a Preview screen. The art button asks for an image, the picked
 * image goes to the android-crop screen, and the cropped file is uploaded. The url the server
 * returns must become the master's art, the tag editor's value and the shown art flag. Results are
 * fed back by hand through receiveResult, since no real picker or crop screen runs. NATIVE
 * graphics mode lets Bitmap really encode PNGs.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import apiserver.ApiServer;

import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Pick an image, crop it square, upload it; the returned url becomes the art. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverArtJobTest extends MasteringJobTest {

    /**
     * Writes a square magenta PNG with the given side length to file and returns it, so the picker
     * and crop steps get real image files.
     */
    private static File png(File file, int size) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void pickedAndCroppedImageIsUploadedAndBecomesTheArt() throws Exception {
        Preview preview = openPreview(uploadMaster("take.wav"));
        preview.tagEditorFragment.imageFab.performClick();
        // The first result request is the picker, which must ask for any image type.
        IntentForResult pick = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        Uri picked = Uri.fromFile(png(new File(context.getCacheDir(), "photo.png"), 64));
        shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The crop screen (android-crop) gets the picked image and writes a square one.
        IntentForResult crop = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(picked, crop.intent.getData());
        // An aspect_x of 1 asks the crop screen for a square.
        assertEquals(1, crop.intent.getIntExtra("aspect_x", 0));
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop output is written at the path the crop intent names before its result is
        // delivered, as the crop screen would do. It is smaller than the picked image.
        png(new File(cropped.getPath()), 32);
        shadowOf(preview).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        // The upload runs against the server, so the test waits until the art url is set.
        waitFor(() -> preview.masterInfo.meta.art.length() > 0);
        JSONObject sent = ApiServer.lastBody("upload-image");
        // The upload is named after the master with a .jpg extension, and its size must equal the
        // cropped file's length.
        assertEquals("take.jpg", sent.getString("filename"));
        assertEquals(new File(cropped.getPath()).length(), sent.getLong("size"));
        String url = ApiServer.lastRequest("upload-image").answerJson().getString("url");
        assertEquals(url, preview.masterInfo.meta.art);
        // Index 5 of the tag values holds the art url.
        assertEquals(url, preview.tagEditorFragment.getTagValues()[5]);
        assertTrue(preview.tagEditorFragment.imageSet);
        assertEquals(preview.getString(R.string.saved), alertBar(preview));
    }
}
