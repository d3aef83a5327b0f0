/*
 * Shows a generic something_went_wrong alert on the given activity. run() may be called from any
 * thread, because it posts the dialog work through runOnUiThread(); ServiceHandler starts it on a
 * new Thread after a request fails.
 */
package app.account;

import android.app.Activity;
import android.content.Context;

import lorsadex.app.R;
import com.alerts.dialog.AlertDialogBuilder;

public class ErrorToastTask implements Runnable {

    public final Context context;
    public final Activity activity;

    public ErrorToastTask(ServiceHandler serviceHandler, Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialogBuilder.AlertBuilder builder = AlertDialogBuilder.create();
                builder.setActivity(activity);
                builder.setText(context.getResources().getString(R.string.something_went_wrong));
                builder.duration = -1;
                builder.build().show();
            }
        });
    }
}
