/*
 * Shows the user's orders. After setting up the toolbar and logging the screen view, it starts a
 * GetJsonTask against the orders API URL with the stored token. OrdersLoadHandler, which is given
 * this activity, handles the result.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;


import app.account.AppUtils;
import app.account.OrdersLoadHandler;
import app.billing.GetJsonTask;
import app.billing.MessageDialog;
import app.billing.OrderListAdapter;


import org.json.JSONArray;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

public class MyOrders extends AppCompatActivity {

    public Activity appActivity;
    public Context appContext;
    /**
     * These public fields, such as ordersList, can be reached by OrdersLoadHandler, which is
     * handed this activity.
     */
    public ListView ordersList;
    public GetJsonTask ordersTask;
    public MessageDialog.DialogListener payPromptListener;
    public MessageDialog payPrompt;
    /**
     * Set once the orders request has started; the load in onCreate runs only while it is false.
     */
    public Boolean ordersLoaded = false;
    public OrderListAdapter ordersAdapter;
    public Dialog payDialog;
    public JSONArray ordersJson = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);

        //Busco y agrego el toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            // Shows the up arrow; a missing action bar is logged to crash reports instead of
            // stopping the screen.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        //Send view name to Google Analytics
        String screenName = getResources().getString(R.string.title_activity_my_orders);
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.set("&cd", screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        appContext = this;
        appActivity = this;

        TextView emptyView = (TextView) findViewById(R.id.tvEmpty);

        if (!ordersLoaded) { //load orders if they haven't been loaded

            ordersList = (ListView) findViewById(R.id.list);
            SharedPreferences userData = getSharedPreferences("user_data", Context.MODE_PRIVATE);
            String userId = userData.getString("user_id", "");
            payDialog = new Dialog(MyOrders.this, R.style.MyDialogTheme);
            payDialog.setContentView(R.layout.pay_dialog);

            // The arguments are the orders endpoint built by AppUtils, an empty second value, the
            // stored token and a MessageDialog for this context.
            ordersTask = new GetJsonTask(
                    AppUtils.buildApiUrl("orders", appContext),
                    "",
                    AppUtils.getStoredToken(appContext),
                    new MessageDialog(appContext));
            // The callback is attached before execute, so it is in place when the task delivers
            // its result.
            ordersTask.callback = new OrdersLoadHandler(this);
            ordersTask.execute();
            ordersLoaded = true;
        }
    }

    //método que captura la acción en el botón del toolbar que devuelve hacia atrás.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the screen; the call then continues to super.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
