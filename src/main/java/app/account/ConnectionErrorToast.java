/*
 * Shows the connection-problem alert on the poster's activity, reading the message from the
 * poster's context resources; ConnectionErrorPoster runs it through runOnUiThread.
 */
package app.account;

import lorsadex.app.R;
import com.alerts.dialog.AlertDialogBuilder;


public class ConnectionErrorToast implements Runnable {
    private final ConnectionErrorPoster poster;

    public ConnectionErrorToast(ConnectionErrorPoster poster) {
        this.poster = poster;
    }

    @Override
    public void run() {
        AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
        alert.setActivity(poster.activity);
        alert.setText(poster.context.getResources().getString(R.string.connection_problem));
        alert.duration = -1;
        alert.build().show();
    }
}
