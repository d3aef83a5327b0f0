/*
 * Checks the masters tab in Main: cache-then-server loading, the 15 s poll and its stop when the
 * tab is left, and the per-row actions. The row actions are download, erase, edit, retry and
 * share. mastersTab selects the tab and idles so the fragment is attached. row and rowView find a
 * master by name in the adapter and build its view fresh, so each check sees current state. Tests
 * set up masters through the base class helpers and ApiServer before launching Main.
 */
package lorsadex.app;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.account.Master;
import app.account.MastersFragment;

import apiserver.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

/** The masters tab: list, polling, download, erase, edit/retry, share. */
public class MastersJobTest extends MasteringJobTest {

    private MastersFragment mastersTab(Main main) {
        main.bottomNavigation.setSelectedItemId(R.id.nav_my_masters);
        shadowOf(Looper.getMainLooper()).idle();
        return main.mastersFragment;
    }

    /**
     * Returns -1 when no row has that name; rowView then passes -1 to getView, so callers wait for
     * the row count first.
     */
    private static int row(MastersFragment tab, String name) {
        for (int i = 0; i < tab.adapter.getCount(); i++) {
            if (((Master) tab.adapter.getItem(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static View rowView(MastersFragment tab, String name) {
        // A null convertView makes the adapter build a new view, so the result reflects only that
        // master.
        return tab.adapter.getView(row(tab, name), null, tab.listView);
    }

    @Test
    public void tabShowsTheCacheThenTheServerAndPollsWhileMastering() throws Exception {
        cacheOneAndMasterAnother();

        MastersFragment tab;
        synchronized (ApiServer.state()) { // holds the server's answer to "get" back
            tab = mastersTab(launch(Main.class));
            // While this thread holds the server state, the get answer cannot arrive, so the one
            // row is the cached master only.
            assertEquals(1, tab.adapter.getCount());
        }
        // Once the lock is released, the server's list adds the master still being mastered.
        waitFor(() -> tab.adapter.getCount() == 2);
        assertEquals(View.VISIBLE, rowView(tab, "fresh").findViewById(R.id.loading).getVisibility());
        assertEquals(tab.getString(R.string.master_processing), alertBar(tab.getActivity()));

        // The fragment asks again 15 s later; the stand-in has finished the master by then.
        assertTrue(ApiServer.awaitRequests("get", 2, 25000));
        // "private" is the status of a finished master; the loading sign then hides and the alert
        // bar changes text.
        waitFor(() -> "private".equals(((Master) tab.adapter.getItem(row(tab, "fresh"))).status));
        assertEquals(View.GONE, rowView(tab, "fresh").findViewById(R.id.loading).getVisibility());
        assertEquals(tab.getString(R.string.master_processed), alertBar(tab.getActivity()));
    }

    @Test
    public void rowsDownloadEraseEditAndRetry() throws Exception {
        JSONObject done = mastered("done.wav");
        JSONObject pending = uploadMaster("pending.wav");
        JSONObject failed = uploadMaster("failed.wav");
        ApiServer.state().failMastering(failed.getInt("ID"), "Too quiet");
        Main main = launch(Main.class);
        MastersFragment tab = mastersTab(main);
        waitFor(() -> tab.adapter.getCount() == 3);

        rowView(tab, "done").findViewById(R.id.download).performClick();
        // The download asks for a permission first; granting it through onRequestPermissionsResult
        // lets the download proceed.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PERMISSION_GRANTED});
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The fragment keeps the DownloadManager id it got, which is how this request is found.
        DownloadManager.Request request = downloads.getRequest(tab.downloadIds.get(0));
        String file = ApiServer.state().master(done.getInt("ID")).getJSONObject("files").getString("mastered");
        assertEquals(main.getString(R.string.app_url) + file, shadowOf(request).getUri().toString());
        String saved = shadowOf(request).getDestination().getLastPathSegment();
        // The saved file name is the master's name, an underscore, something more, and .m4a; e.g.
        // done_… .m4a.
        assertTrue(saved, saved.startsWith("done_") && saved.endsWith(".m4a"));

        // A pending row the list recycles for the failed master shows no play sign.
        View recycled = tab.adapter.getView(row(tab, "failed"), rowView(tab, "pending"), tab.listView);
        // Passing the pending row's view as convertView checks that reuse resets the play sign.
        assertEquals(View.GONE, recycled.findViewById(R.id.playImage).getVisibility());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.errorImage).getVisibility());

        rowView(tab, "pending").findViewById(R.id.erase).performClick();
        waitFor(() -> tab.adapter.getCount() == 2);
        // The delete body carries the erased master's ID, and the server no longer lists it for
        // the user.
        assertEquals(pending.getInt("ID"), ApiServer.lastBody("delete").getInt("ID"));
        assertFalse(ApiServer.state().masterIds("mia").contains(pending.getInt("ID")));

        // Drains Intents already started so the next one read is the edit's.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // only what the rows open
        }
        rowView(tab, "done").findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Preview.class.getName(), edit.getComponent().getClassName());
        assertEquals(done.getInt("ID"), new JSONObject(edit.getStringExtra("master")).getInt("ID"));

        // Clicking the failed row opens a dialog whose bMaybe button starts Preview for that same
        // master again.
        tab.listView.performItemClick(null, row(tab, "failed"), 0);
        clickDialog(R.id.bMaybe); // retry
        Intent retry = shadowOf(main).getNextStartedActivity();
        assertEquals(failed.getInt("ID"), new JSONObject(retry.getStringExtra("master")).getInt("ID"));
    }

    @Test
    public void anEmptyCachedListOpensTheTab() {
        // An empty JSON object as the cache still lets the tab open and fetch from the server,
        // showing zero rows.
        context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putString("master_data", "{}").commit();
        MastersFragment tab = mastersTab(launch(Main.class));
        assertTrue(ApiServer.awaitRequests("get", 1, 15000));
        assertEquals(0, tab.adapter.getCount());
    }

    @Test
    public void leavingTheTabStopsThePoll() throws Exception {
        cacheOneAndMasterAnother();
        Main main = launch(Main.class);
        MastersFragment tab = mastersTab(main);
        waitFor(() -> tab.adapter.getCount() == 2);
        main.bottomNavigation.setSelectedItemId(R.id.nav_my_account);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tab.isAdded());
        // The poll was due 15 s after the first answer; none comes.
        assertFalse(ApiServer.awaitRequests("get", 2, 17000));
    }

    @Test
    public void shareAsksForTheAgreementThenPostsShareAndOpensTheSheet() throws Exception {
        JSONObject done = mastered("done.wav");
        Main main = launch(Main.class);
        MastersFragment tab = mastersTab(main);
        waitFor(() -> tab.adapter.getCount() == 1);

        rowView(tab, "done").findViewById(R.id.share).performClick();
        // No share request is sent until the agreement dialog is accepted.
        assertEquals(0, ApiServer.requestCount("share"));
        clickDialog(R.id.bYes);
        Intent chooser = waitForStart(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the URL the server returned for this share.
        assertEquals(ApiServer.lastRequest("share").answerJson().getString("URL"),
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(done.getInt("ID"), ApiServer.lastBody("share").getJSONObject("master").getInt("ID"));
    }
}
