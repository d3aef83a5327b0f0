/*
 * Exercises Preview's send dialog. Opening it runs pricesTask, whose answer relabels the format
 * price radios, and picking a format turns the send button into save or order. A format the
 * account has free is saved through send-delay and closes the preview. A paid format posts order
 * and opens Order with the master and the format's product. Each test checks that the other
 * request was never sent.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;

import apiserver.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The send dialog's prices; a free format saved with send-delay, a paid one ordered. */
public class SaveMasterJobTest extends MasteringJobTest {

    /** Opens the send dialog and waits until the "prices" answer has relabelled it. */
    private static void openSendDialog(Preview preview) {
        preview.sendFab.performClick();
        // Waiting on the task's status rather than on a label ensures all four price radios are
        // relabelled before they are read.
        waitFor(() -> preview.pricesTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void freeFormatIsSavedWithSendDelayAndPreviewCloses() throws Exception {
        // Built with a controller rather than launch so the test can destroy the activity itself
        // afterwards.
        ActivityController<Preview> screen = Robolectric.buildActivity(Preview.class,
                new Intent(context, Preview.class).putExtra("master", uploadMaster("song.wav").toString())).setup();
        Preview preview = screen.get();
        waitFor(() -> !preview.progressDialog.isShowing());
        // Set after the preview has loaded but before the dialog opens, so the prices answer
        // treats mp3 as free.
        ApiServer.state().setFreeFormat("mia", "mp3");
        openSendDialog(preview);
        assertEquals("€2.99", preview.m4aPriceRadio.getText().toString());
        // The free format shows "1 included" in place of a price.
        assertEquals("1 included", preview.mp3PriceRadio.getText().toString());
        assertEquals("€6.99", preview.wavPriceRadio.getText().toString());
        assertEquals("€9.99", preview.hdPriceRadio.getText().toString());

        preview.mp3Radio.performClick();
        assertEquals(preview.getString(R.string.save), preview.sendButton.getText().toString());
        preview.sendButton.performClick();
        waitFor(preview::isFinishing);
        // Destroying the activity must remove the pending progressUpdater from the handler.
        screen.destroy();
        assertFalse(preview.handler.hasCallbacks(preview.progressUpdater)); // the updater stops
        JSONObject sent = ApiServer.lastBody("send-delay");
        assertEquals("mp3", sent.getString("format"));
        assertEquals("mastering", ApiServer.state().masterStatus(sent.getInt("ID")));
        assertEquals(0, ApiServer.requestCount("order"));
    }

    @Test
    public void paidFormatIsOrderedAndOpensOrderWithItsProduct() throws Exception {
        JSONObject master = uploadMaster("song.wav");
        Preview preview = openPreview(master);
        openSendDialog(preview);
        // Closed with wav picked, the dialog opens again on m4a, radios included.
        preview.wavRadio.performClick();
        // bBack is found through the send button's root view because it sits in the same dialog.
        preview.sendButton.getRootView().findViewById(R.id.bBack).performClick();
        openSendDialog(preview);
        // On reopening, both the format radio and its price radio must be back on m4a.
        assertTrue(preview.m4aRadio.isChecked() && preview.m4aPriceRadio.isChecked());
        preview.hdRadio.performClick();
        assertEquals(preview.getString(R.string.order), preview.sendButton.getText().toString());
        preview.sendButton.performClick();

        Intent order = waitForStart(preview);
        assertEquals(Order.class.getName(), order.getComponent().getClassName());
        assertEquals("hd", ApiServer.lastBody("order").getString("format"));
        assertEquals(master.getInt("ID"), order.getIntExtra("master_id", 0));
        assertEquals(101, order.getIntExtra("product_id", 0));
        // hd is expected to map to product 101, variation 2154.
        assertEquals(2154, order.getIntExtra("variation_id", 0));
        assertTrue(preview.isFinishing());
        assertEquals(0, ApiServer.requestCount("send-delay"));
    }
}
