/*
 * Pins down the behaviour of Master, Master.MasterData, MyMasters.formatSize and MastersAdapter
 * against small JSON fixtures under Robolectric, so string resources and SharedPreferences are
 * real. master() builds the API's master object and entry() wraps it in a list entry. The tests
 * check what is read from them, what toJson sends back, how sizes are written, and what
 * loadMasters counts and stores.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import lorsadex.app.MyMasters;
import lorsadex.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the masters screens rest on: reading a master, what update sends, sizes, counts. */
@RunWith(RobolectricTestRunner.class)
public class MasterRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A master as the API sends it inside a list entry (no "loudness": older masters lack it). */
    private static JSONObject master(int id) throws Exception {
        // org.json accepts the unquoted keys and single quotes used here. The mastered paths in
        // preview and files differ, so the asserts show which one each value came from.
        return new JSONObject("{ID:" + id + ", name:'Ada - Song', format:'wav', info:{user_dir:'u1',"
                + " filename:'song.wav', factor:'1.0', threshold:'-1.0', rmsout:'-8.5', compensation:'0'},"
                + " preview:{original:'/files/k/original.wav', mastered:'/files/k/preview.wav?v=2'},"
                + " EQ:{hi:1.5, low:-2, mid:0}, files:{original:'/files/k/original.wav',"
                + " mastered:'/files/k/mastered.wav'}}");
    }

    private static JSONObject entry(int id, String status, double size) throws Exception {
        // Every entry carries an "error" text whatever its status, so the errorText asserts show
        // when it is ignored.
        return new JSONObject().put("master", master(id)).put("name", "Ada - Song").put("date", "2024-05-01")
                .put("post_status", status).put("timestamp", 1714521600 + id).put("size", size)
                .put("editable", true).put("error", "Too quiet");
    }

    @Test
    public void listEntryTakesItsActionAndFileFromTheStatus() throws Exception {
        Master done = new Master(context, entry(1, "private", 1536));
        assertEquals(context.getString(R.string.download), done.actionText);
        // A finished ("private") master offers a download of files.mastered, not the preview copy.
        assertEquals("/files/k/mastered.wav", done.masteredFile);
        assertEquals("1.50 KB", done.sizeText);
        assertEquals("Ada - Song", done.name);

        Master pending = new Master(context, entry(2, "pending", 512));
        assertEquals(context.getString(R.string.title_activity_preview), pending.actionText);
        // A pending master has no mastered file yet, so masteredFile is empty; sizes below 1024
        // are still written with two decimals and the unit "bytes".
        assertEquals("", pending.masteredFile);
        assertEquals("512.00 bytes", pending.sizeText);

        assertEquals(context.getString(R.string.mastering_lowercase),
                new Master(context, entry(3, "mastering", 0)).actionText);
        Master failed = new Master(context, entry(4, "error", 0));
        assertEquals(context.getString(R.string.error), failed.actionText);
        assertEquals("Too quiet", failed.errorText);
        // Only the "error" status exposes the entry's error text; "publish" leaves it empty.
        assertEquals("", new Master(context, entry(5, "publish", 0)).errorText);
    }

    @Test
    public void masterDataReadsTheMasterAndSendsTheEditedValues() throws Exception {
        Master.MasterData data = new Master.MasterData(context, master(7));
        assertEquals(-8.5, data.info.loudness, 0); // rmsout when there is no loudness
        assertEquals(-2, data.equalizer.low, 0);
        // With no "meta" object in the answer, songName is an empty string rather than null.
        assertEquals("", data.meta.songName);
        // Relative preview paths are prefixed with R.string.app_url, and the query string
        // survives.
        assertEquals(context.getString(R.string.app_url) + "/files/k/preview.wav?v=2",
                data.preview.getMasteredUrl());

        data.info.loudness = -7.5;
        data.equalizer.high = 3.2;
        data.meta.artist = "Ada";
        data.meta.art = "/files/c/cover.jpg";
        data.format = "mp3";
        data.name = "Ada - Intro";
        // toJson writes the edited fields together with the untouched ones, such as filename and
        // EQ low, so one object carries the whole master.
        JSONObject sent = data.toJson();
        assertEquals(-7.5, sent.getJSONObject("info").getDouble("loudness"), 0);
        assertEquals("song.wav", sent.getJSONObject("info").getString("filename"));
        // The Java field high is written under the API key "hi", and songName under "song-name".
        assertEquals(3.2, sent.getJSONObject("EQ").getDouble("hi"), 0);
        assertEquals(-2, sent.getJSONObject("EQ").getDouble("low"), 0);
        assertEquals("Ada", sent.getJSONObject("meta").getString("artist"));
        assertEquals("/files/c/cover.jpg", sent.getJSONObject("meta").getString("art"));
        assertEquals("", sent.getJSONObject("meta").getString("song-name"));
        assertEquals("mp3", sent.getString("format"));
        assertEquals("Ada - Intro", sent.getString("name"));
        assertEquals(7, sent.getInt("ID"));

        // A master that carries its loudness is read from it, and meta from the answer.
        JSONObject tuned = master(8).put("meta", new JSONObject().put("song-name", "Song"));
        tuned.getJSONObject("info").put("loudness", -10.2);
        Master.MasterData read = new Master.MasterData(context, tuned);
        assertEquals(-10.2, read.info.loudness, 0);
        assertEquals("Song", read.meta.songName);
    }

    @Test
    public void formatSizeStepsByUnitsOf1024() {
        // The second argument is the number of decimals; 1023 is below one KB and stays in bytes.
        assertEquals("1023 bytes", MyMasters.formatSize(1023, 0));
        assertEquals("1.00 KB", MyMasters.formatSize(1024, 2));
        assertEquals("5.0 MB", MyMasters.formatSize(5 * 1024 * 1024, 1));
        assertEquals("1.50 GB", MyMasters.formatSize(1.5 * 1024 * 1024 * 1024, 2));
        // A negative size stays in bytes whatever its magnitude.
        assertEquals("-2048.00 bytes", MyMasters.formatSize(-2048, 2));
    }

    @Test
    public void adapterCountsMasteringMastersAndCachesTheList() throws Exception {
        MastersAdapter adapter = new MastersAdapter(context, new ArrayList<>());
        JSONObject data = new JSONObject().put("1", entry(1, "mastering", 0))
                .put("2", entry(2, "private", 0)).put("3", entry(3, "mastering", 0));
        // Three entries give three masters, two of them "mastering", and the raw JSON is cached
        // under master_data in user_data.
        assertEquals(3, adapter.loadMasters(data, true).size());
        assertEquals(2, adapter.masteringCount);
        assertTrue(adapter.hasMastering);
        assertEquals(1, adapter.requestCount);
        assertEquals(data.toString(), context.getSharedPreferences("user_data", 0).getString("master_data", null));

        // The test empties items itself before reloading, so the counts below reflect only the new
        // data.
        adapter.items.clear();
        adapter.loadMasters(new JSONObject().put("2", entry(2, "private", 0)), false);
        assertEquals(0, adapter.masteringCount);
        assertTrue(adapter.hasMastering); // a master finished since the first load
        // requestCount rises by one per non-null load, whichever flag is passed.
        assertEquals(2, adapter.requestCount);

        // A null answer yields an empty list and leaves requestCount at 2; with true as the flag,
        // it stores an empty string as master_data.
        assertTrue(adapter.loadMasters(null, true).isEmpty());
        assertEquals("", context.getSharedPreferences("user_data", 0).getString("master_data", null));
        assertEquals(2, adapter.requestCount);
        assertFalse(adapter.masteringCount > 0);
    }
}
