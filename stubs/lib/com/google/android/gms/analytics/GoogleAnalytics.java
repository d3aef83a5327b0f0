/*
 * Stand-in for the analytics client library, which no registry serves. The analytics service is
 * not rebuilt: trackers keep and log the hits they are sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId names the tracker's configuration resource (R.xml.global_tracker). */
    public Tracker newTracker(int configResId) {
        // The configuration resource is stored but never read, unlike in the real client.
        return new Tracker(configResId);
    }
}
