/*
 * Shows the outcome of a send action. The intent's "action" and "status" extras choose between a
 * success tick and a failure cross and pick the title and message strings by resource name. A
 * failure also sends a second analytics screen hit with the warning title.
 */
package lorsadex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

public class Send extends AppCompatActivity {

    public TextView toolbarTitle, titleView, messageView;
    public ImageView tickView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is turned off so that the custom toolbar_title text is the one
            // shown.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker tracker = application.getTracker();
        tracker.set("&cd", getResources().getString(R.string.title_send_subscription_success));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.title_send_master_order_success));
        titleView = (TextView) findViewById(R.id.tvTitle);
        messageView = (TextView) findViewById(R.id.tvMessage);
        tickView = (ImageView) findViewById(R.id.ivTickProcess);
        // String resources are looked up by name in this package.
        String packageName = "lorsadex.app";

        Intent intent = getIntent();
        // The intent must carry extras with "action". A missing "status" reads as false and is
        // treated as a failure.
        String action = intent.getExtras().getString("action");
        boolean status = intent.getExtras().getBoolean("status");

        // Resource names are built from the action and the result
        String message;
        String title;
        // For action "order" and status true, the names are title_send_order_success and
        // message_send_order_success.
        if (status) {
            message = "message_send_" + action + "_success";
            title = "title_send_" + action + "_success";
        } else {
            //noinspection ConstantConditions
            tickView.setImageResource(R.drawable.cross);
            message = "message_send_" + action + "_failed";
            title = "title_send_" + action + "_failed";
            tracker.set("&cd", getResources().getString(R.string.warning));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // getIdentifier returns 0 when no resource has that name, and getString(0) then throws.
        // Every action passed in therefore needs both strings for both outcomes.
        int stringId = getResources().getIdentifier(title, "string", packageName);
        titleView.setText(getResources().getString(stringId));
        stringId = getResources().getIdentifier(message, "string", packageName);
        messageView.setText(getResources().getString(stringId));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
