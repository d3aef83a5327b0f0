/*
 * Holds one analytics Tracker for the whole app, created from R.xml.global_tracker on the first
 * request.
 */
package lorsadex.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    public Tracker tracker;

    /**
     * Synchronized, so concurrent first calls still create only one tracker.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
