/*
 * Models one mastering job from a server list entry. The JSON constructor reads the entry's
 * "master" object into a MasterData tree (Info, Meta, Equalizer, PreviewData) and derives display
 * fields: a scaled size text and a status-dependent action label. MasterData.toJson writes edited
 * values back into the JSONObject it was built from. The nested constructors rethrow JSONException
 * unchecked through sneakyThrow, so a missing required key fails at runtime without a declared
 * exception. compareTo sorts newest timestamp first.
 */
package app.account;

import android.content.Context;

import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements raw Comparable, so compareTo takes Object and casts it; comparing against anything
 * other than a Master throws ClassCastException.
 */
public class Master implements Comparable {
    public String name;
    public String date;
    public String format;
    public String masteredFile;
    public String sizeText;
    public String actionText;
    public String status;
    public String errorText;
    public int timestamp;
    public String fileName;
    public MasterData masterData;
    public String masterJsonText;
    public JSONObject masterJson;
    public JSONObject rawJson;
    public JSONObject filesJson;
    public boolean editable;

    /**
     * Builds a row from ready-made strings. The sixth parameter is never read, and timestamp,
     * masterData and the JSON object fields keep their defaults of 0 and null.
     */
    public Master(String name, String date, String format, String masteredFile, String sizeText, String unused, String actionText, String status, String fileName, boolean editable, String errorText, String masterJson) {
        this.name = name;
        this.date = date;
        this.format = format;
        this.masteredFile = masteredFile;
        this.sizeText = sizeText;
        this.actionText = actionText;
        this.status = status;
        this.editable = editable;
        this.errorText = errorText;
        this.masterJsonText = masterJson;
        this.fileName = fileName;
    }

    @Override
    public int compareTo(Object masterObject) {
        // Newest first: the other's timestamp minus this one. For example, this = 100 and other =
        // 200 gives 100, which is positive, so this older entry sorts after. When the other
        // timestamp is 0, the pair compares equal whatever this timestamp is.
        int masterTimestamp = ((Master) masterObject).timestamp;
        if(masterTimestamp == 0){
            return 0;
        } else {
            return masterTimestamp - this.timestamp;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception is thrown unchanged. The
        // RuntimeException return type is never produced; it lets callers write "throw
        // sneakyThrow(e)" so the compiler sees every path end.
        throw (T) thrown;
    }

    public static class MasterData {
        public JSONObject json;
        public String format;
        public Info info;
        public Meta meta;
        public String name;
        public int masterId;
        public Equalizer equalizer;
        public PreviewData preview;

        /**
         * Requires "format", "name", "ID", "info", "preview" and "EQ". "meta" is optional: without
         * it, Meta(null) gives empty tag strings and a fresh JSON object, so meta.json is non-null
         * for objects built here.
         */
        public MasterData(Context context, JSONObject jsonObject) {
            try {
                json = jsonObject;
                format = jsonObject.getString("format");
                name = jsonObject.getString("name");
                masterId = jsonObject.getInt("ID");
                info = new Info(jsonObject.getJSONObject("info"));
                preview = new PreviewData(context, jsonObject.getJSONObject("preview"));
                equalizer = new Equalizer(jsonObject.getJSONObject("EQ"));
                if(jsonObject.has("meta")) {
                    meta = new Meta(jsonObject.getJSONObject("meta"));
                } else {
                    meta = new Meta(null);
                }
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Returns the same json object passed to the constructor, updated in place with the
         * current field values; any JSONException is rethrown unchecked.
         */
        public JSONObject toJson() throws JSONException {
            try {
                // put returns the object it was called on, so the chained calls edit info.json,
                // meta.json and equalizer.json in place and reattach those same objects.
                json.put("info", info.json.put("loudness", info.loudness));
                if(meta != null) {
                    json.put("meta", meta.json.put("song-name", meta.songName)
                            .put("artist", meta.artist)
                            .put("album", meta.album)
                            .put("album_artist", meta.albumArtist)
                            .put("composer", meta.composer)
                            .put("art", meta.art));
                }
                json.put("EQ", equalizer.json.put("hi", equalizer.high).put("low", equalizer.low).put("mid", equalizer.mid));
                json.put("format", format);
                json.put("name", name);
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
            return json;
        }
    }

    public static class Info {
        public float rmsOut;
        public double loudness;
        public String filename;
        public JSONObject json;

        public Info(JSONObject jsonObject) {
            try {
                String user = jsonObject.getString("user_dir");
                filename = jsonObject.getString("filename");
                // These fields arrive as strings and go through Float.parseFloat, so a non-numeric
                // value throws NumberFormatException, which this catch does not handle.
                float factor = Float.parseFloat(jsonObject.getString("factor"));
                float threshold = Float.parseFloat(jsonObject.getString("threshold"));
                rmsOut = Float.parseFloat(jsonObject.getString("rmsout"));
                float compensation = Float.parseFloat(jsonObject.getString("compensation"));
                if (jsonObject.has("loudness")) {
                    loudness = jsonObject.getDouble("loudness");
                } else {
                    // With no "loudness" key, loudness falls back to the "rmsout" value read as a
                    // double.
                    loudness = jsonObject.getDouble("rmsout");
                }
                json = jsonObject;
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }
    }

    public static class Meta {

        /**
         * Field initializers run before this constructor body even though they are declared below
         * it, so any tag absent from the JSON keeps its "" default.
         */
        public Meta(JSONObject jsonObject){
            try {
                json = jsonObject;
                if(json != null){
                    if (jsonObject.has("song-name")) {
                        songName = jsonObject.getString("song-name");
                    }
                    if (jsonObject.has("artist")) {
                        artist = jsonObject.getString("artist");
                    }
                    if (jsonObject.has("album")) {
                        album = jsonObject.getString("album");
                    }
                    if (jsonObject.has("album_artist")) {
                        albumArtist = jsonObject.getString("album_artist");
                    }
                    if (jsonObject.has("composer")) {
                        composer = jsonObject.getString("composer");
                    }
                    if (jsonObject.has("art")) {
                        art = jsonObject.getString("art");
                    }
                } else {
                    // A null input is swapped for an empty object so that toJson can put the tags
                    // into it.
                    json = new JSONObject();
                }
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }

        public String songName = "";
        public String artist = "";
        public String album = "";
        public String albumArtist = "";
        public String composer = "";
        public String art = "";
        public JSONObject json;
    }

    public static class Equalizer {

        /**
         * All three bands are required; a missing one fails the whole MasterData construction.
         */
        public Equalizer(JSONObject jsonObject) {
            try {
                json = jsonObject;
                high = jsonObject.getDouble("hi");
                low = jsonObject.getDouble("low");
                mid = jsonObject.getDouble("mid");
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }

        public double high;
        public double low;
        public double mid;
        public JSONObject json;
    }

    public static class PreviewData {

        /**
         * Keeps the context so the full URLs can be built later from the app_url resource.
         */
        public PreviewData(Context context, JSONObject jsonObject) {
            try {
                masteredUrl = jsonObject.getString("mastered");
                originalUrl = jsonObject.getString("original");
                this.context = context;
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }

        public String masteredUrl;
        public String originalUrl;
        public Context context;

        public String getMasteredUrl() {
            // The resource is joined to the stored path with no separator added, so any needed
            // slash must come from one of the two parts.
            return context.getResources().getString(R.string.app_url) + masteredUrl;
        }

        public String getOriginalUrl() {
            return context.getResources().getString(R.string.app_url) + originalUrl;
        }
    }

    /**
     * Builds a list entry from one server record. The "master" sub-object feeds MasterData, while
     * date, post_status, timestamp, size and editable come from the outer record.
     */
    public Master(Context context, JSONObject jsonObject) throws JSONException {

        rawJson = jsonObject;
        masterJson = jsonObject.getJSONObject("master");
        filesJson = masterJson.getJSONObject("files");
        masterData = new MasterData(context, jsonObject.getJSONObject("master"));
        format = masterData.format;
        // A string snapshot taken now; it does not follow later edits to the JSON objects.
        masterJsonText = masterJson.toString();
        masteredFile = "";

        editable = jsonObject.getBoolean("editable");

        name = masterData.name;
        date = jsonObject.getString("date");
        status = jsonObject.getString("post_status");
        timestamp = jsonObject.getInt("timestamp");

        double size = jsonObject.getDouble("size");


        String[] units = {"bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};

        int unit = 0;
        // Divides by 1024 while the size stays at or above 1024. For example, 5,242,880 becomes
        // 5120 and then 5, with unit 2, giving "5.00 MB".
        for (; unit < units.length && size >= 1024; unit++) {
            size = size / 1024;
        }

        // String.format uses the default locale, so the decimal separator may be a comma.
        sizeText = String.format("%.2f", size) + " " + units[unit];
        actionText = "";
        errorText = "";

        // Only finished statuses ("private", "publish", "mastered") read files.mastered, and only
        // "error" reads the "error" key; an unknown status leaves actionText and errorText empty.
        switch (status) {
            case "pending":
                actionText = context.getResources().getString(R.string.title_activity_preview);
                break;
            case "private":
            case "publish":
            case "mastered":
                actionText = context.getResources().getString(R.string.download);
                masteredFile = filesJson.getString("mastered");
                break;
            case "mastering":
                actionText = context.getResources().getString(R.string.mastering_lowercase);
                break;
            case "error":
                actionText = context.getResources().getString(R.string.error);
                errorText = jsonObject.getString("error");
                break;
        }
    }
}
