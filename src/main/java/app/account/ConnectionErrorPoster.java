/*
 * Runnable that ServiceHandler2 starts on a new thread after a failed request; it forwards a
 * ConnectionErrorToast to the activity's UI thread.
 */
package app.account;

import android.app.Activity;
import android.content.Context;

public class ConnectionErrorPoster implements Runnable {
    public final Activity activity;
    public final Context context;

    public ConnectionErrorPoster(ServiceHandler2 serviceHandler2, Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new ConnectionErrorToast(this));
    }
}
