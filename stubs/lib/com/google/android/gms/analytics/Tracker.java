/*
 * Stand-in for the analytics tracker (see GoogleAnalytics): it keeps its fields and the hits it is
 * sent, and logs each hit.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final int configResId;
    public final Map<String, String> fields = new HashMap<>();
    public final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    /** A hit carries the tracker's fields (such as the screen name "&cd") with its own. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(fields);
        sent.putAll(hit);
        // Hits are only kept and logged here; the real tracker dispatches them to the analytics
        // service.
        hits.add(sent);
        Log.i("Analytics", "hit " + sent);
    }
}
