package app.account;

import lorsadex.app.R;

import c.f.a.b_2;

/**
 * Runs on the UI thread and shows the connection-problem message for the poster's activity.
 */
public class ConnectionErrorToast implements Runnable {
    private final ConnectionErrorPoster poster;

    public ConnectionErrorToast(ConnectionErrorPoster poster) {
        this.poster = poster;
    }

    @Override
    public void run() {
        b_2.a_2 ab = b_2.a();
        ab.a(poster.activity);
        ab.a(poster.context.getResources().getString(R.string.connection_problem));
        ab.c_4 = -1;
        ab.c().g();
    }
}
