/*
 * Checks the MyMasters screen: the list from cache then server, polling until nothing is
 * mastering, and the action dialog. The dialog offers download, erase and edit. item finds a
 * master by name and also clicks its row, so every call opens the shared actionDialog for that
 * master. It fills the dialog's title and message before the test reads them. Masters are set up
 * in several states before launch: pending, finished and shared, failed. The tests also check that
 * recycled row views and the reused dialog do not keep a previous master's looks.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.account.Master;

import apiserver.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

/** The MyMasters screen: list from the cache then the server, polling, download, erase, edit. */
public class MyMastersJobTest extends MasteringJobTest {

    /**
     * The row click is a side effect callers rely on: it opens the action dialog for the found
     * master. An unknown name throws AssertionError instead of returning null.
     */
    private static Master item(MyMasters screen, String name) {
        for (int i = 0; i < screen.masterAdapter.getCount(); i++) {
            if (screen.masterAdapter.getItem(i).name.equals(name)) {
                screen.mastersList.performItemClick(null, i, 0);
                return screen.masterAdapter.getItem(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void screenShowsTheCacheThenTheServerAndPollsWhileMastering() throws Exception {
        cacheOneAndMasterAnother();

        MyMasters screen;
        synchronized (ApiServer.state()) { // holds the server's answer to "get" back
            screen = launch(MyMasters.class);
            // Holding the server state keeps the get answer back, so this count is the cached
            // master alone.
            assertEquals(1, screen.masterAdapter.getCount());
        }
        waitFor(() -> screen.masterAdapter.getCount() == 2);
        // Clicking the row also fills actionText, which reads "mastering" while the server works
        // on it.
        assertEquals(screen.getString(R.string.mastering_lowercase), item(screen, "fresh").actionText);

        assertTrue(ApiServer.awaitRequests("get", 2, 25000));
        // masteringCount falls to 0 once the poll's answer shows the master finished; its action
        // then becomes download.
        waitFor(() -> screen.masteringCount == 0);
        assertEquals(screen.getString(R.string.download), item(screen, "fresh").actionText);
    }

    @Test
    public void dialogDownloadsErasesAndEdits() throws Exception {
        JSONObject pending = uploadMaster("pending.wav");
        JSONObject done = mastered("done.wav");
        post("share", new JSONObject().put("master", done)); // shared: "publish"
        JSONObject failed = uploadMaster("failed.wav");
        ApiServer.state().failMastering(failed.getInt("ID"), "Too quiet");
        // The storage permission is granted up front, so the download button needs no permission
        // prompt.
        shadowOf((Application) context).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyMasters screen = launch(MyMasters.class);
        waitFor(() -> screen.masterAdapter.getCount() == 3);

        // The reused dialog drops the error's title and message for the next master.
        TextView title = screen.actionDialog.findViewById(R.id.tvTitle);
        // title and message are the reused dialog's views, read again after each item call.
        TextView message = screen.actionDialog.findViewById(R.id.tvMessage);
        Master error = item(screen, "failed");
        assertEquals(screen.getString(R.string.error), title.getText().toString());
        assertEquals("Too quiet", message.getText().toString());
        // A pending row the list recycles for the failed master shows no play sign.
        View pendingRow = screen.masterAdapter.getView(0, null, screen.mastersList);
        assertEquals(View.VISIBLE, pendingRow.findViewById(R.id.playImage).getVisibility());
        // Reusing that view for the failed master must hide the play sign again.
        View recycled = screen.masterAdapter.getView(screen.masterAdapter.getPosition(error), pendingRow, screen.mastersList);
        assertEquals(View.GONE, recycled.findViewById(R.id.playImage).getVisibility());

        item(screen, "done");
        screen.actionDialog.findViewById(R.id.bDownload).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        String file = ApiServer.state().master(done.getInt("ID")).getJSONObject("files").getString("mastered");
        assertEquals(screen.getString(R.string.app_url) + file,
                shadowOf(downloads.getRequest(0)).getUri().toString());

        item(screen, "pending");
        // After the failed master, the dialog shows the generic title and message again.
        assertEquals(screen.getString(R.string.choose), title.getText().toString());
        assertEquals(screen.getString(R.string.download_message), message.getText().toString());
        screen.actionDialog.findViewById(R.id.bErase).performClick();
        waitFor(() -> screen.masterAdapter.getCount() == 2);
        assertEquals(pending.getInt("ID"), ApiServer.lastBody("delete").getInt("ID"));
        assertFalse(ApiServer.state().masterIds("mia").contains(pending.getInt("ID")));
        // The row left shows the shared master's format, not the erased one's play sign.
        View row = screen.mastersList.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.format).getVisibility());
        // The remaining first child is the shared master, which shows its format and no play sign.
        assertEquals(View.GONE, row.findViewById(R.id.playImage).getVisibility());

        item(screen, "done");
        screen.actionDialog.findViewById(R.id.bEdit).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(Preview.class.getName(), edit.getComponent().getClassName());
        assertEquals(done.getInt("ID"), new JSONObject(edit.getStringExtra("master")).getInt("ID"));
        // Starting Preview to edit also finishes MyMasters.
        assertTrue(screen.isFinishing());
    }
}
