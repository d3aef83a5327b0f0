/*
 * Fetches a list of subscriptions from the site's REST endpoint and shows them in a list. onCreate
 * sets up the toolbar, sends an analytics screen hit, finds the views and then starts
 * SubscriptionLoader. The loader shows a blocking dialog and parses the JSON on a worker thread
 * into subscriptionItems and two flags. Back on the main thread it either binds the rows with a
 * SimpleAdapter or, when the response had the key but no entries, shows the empty view. The
 * activity's fields are the state shared between the task's background step and its UI-thread
 * steps.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;


import app.account.ServiceHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

public class MySubscriptions extends AppCompatActivity {

    public Activity activity;
    public Dialog loadingDialog, payDialog;
    public TextView loadingMessage, emptyView;
    public ListView listView;
    public ListAdapter listAdapter;
    public Context appContext;
    /**
     * Holds the last parsed "subscriptions" array and stays null until the background step reads
     * one.
     */
    public JSONArray subscriptions = null;
    public ArrayList<HashMap<String, String>> subscriptionItems;
    /**
     * subscriptionsKeyFound records that the response carried a "subscriptions" key at all, and
     * hasSubscriptions that the array had at least one entry. Together they choose between showing
     * the list, the empty view, or nothing.
     */
    public Boolean subscriptionsKeyFound = false, hasSubscriptions = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_orders);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null; that failure is printed and reported to Crashlytics
        // instead of ending the screen.
        try {
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker tracker = application.getTracker();
        tracker.set("&cd", getResources().getString(R.string.title_activity_my_subscriptions));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Both references are passed to ServiceHandler.request from the worker thread.
        appContext = this;
        activity = this;
        subscriptionItems = new ArrayList<>();

        emptyView = (TextView) findViewById(R.id.tvEmpty);
        listView = (ListView) findViewById(R.id.list);
        payDialog = new Dialog(this, R.style.MyDialogTheme);
        //noinspection ConstantConditions
        payDialog.setContentView(R.layout.pay_dialog);
        // The task has to start after listView and emptyView are found, because onPostExecute
        // writes to them.
        new SubscriptionLoader().execute();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground runs on a worker
     * thread; an AsyncTask instance can execute only once.
     */
    public class SubscriptionLoader extends AsyncTask<Void, Void, Void> {

        /**
         * Built when the task is constructed, from the app_url string resource plus the
         * subscriptions endpoint path.
         */
        public final String url = getResources().getString(R.string.app_url) + "/wp-json/master/subscriptions/";

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new Dialog(MySubscriptions.this, R.style.MyDialogTheme);
            //noinspection ConstantConditions
            loadingDialog.setContentView(R.layout.processing_dialog);
            // Not cancelable, so the user cannot close it before onPostExecute does.
            loadingDialog.setCancelable(false);
            //noinspection ConstantConditions
            loadingMessage = (TextView) loadingDialog.findViewById(R.id.tvMessage);
            loadingMessage.setText(getResources().getString(R.string.please_wait));
            loadingDialog.show();
        }

        @Override
        public Void doInBackground(Void... arg0) {

            // Creating service handler class instance
            ServiceHandler serviceHandler = new ServiceHandler();

            try {
                // Making a request to url and getting response
                String[] responseTotal = serviceHandler.request(url, appContext, activity);

                // The second element of the returned array is used as the response body. A null
                // body leaves both flags false, so nothing is shown.
                String jsonStr = responseTotal[1];

                if (jsonStr == null) {
                    subscriptionsKeyFound = false;
                } else {

                    JSONObject jsonObject = new JSONObject(jsonStr);
                    if (jsonObject.has("subscriptions")) {
                        subscriptionsKeyFound = true;
                    }
                    // isNull is true both for a missing key and for a JSON null, so either case
                    // ends in the log line below.
                    if (!jsonObject.isNull("subscriptions")) {

                        // hasSubscriptions is set before the loop, so if a later entry fails to
                        // parse, the rows added before the failure are still shown.
                        hasSubscriptions = jsonObject.getJSONArray("subscriptions").length() > 0;

                        // Getting JSON Array
                        subscriptions = jsonObject.getJSONArray("subscriptions");

                        // looping through all subscriptions
                        for (int i = 0; i < subscriptions.length(); i++) {
                            JSONObject jsonObj = subscriptions.getJSONObject(i);
                            // The id gets a "#" prefix for display, so 42 becomes "#42".
                            String id = "#" + jsonObj.getString("id");
                            String total = jsonObj.getString("total");
                            String date = jsonObj.getString("date");
                            String status = jsonObj.getString("status");
                            // switch_url is optional, and entries without it store an empty
                            // string.
                            String switchUrl = "";
                            if (jsonObj.has("switch_url")) {
                                switchUrl = jsonObj.getString("switch_url");
                            }
                            String product = jsonObj.getString("product");
                            String paymentMethod = jsonObj.getString("payment_method");
                            String subId = jsonObj.getString("variation_id");

                            // A zero total paid by any method other than PayPal is shown with the
                            // coupon label. Both checks are exact string matches, so the total
                            // must equal "0.00€" exactly, euro sign included.
                            if (total.equals("0.00€") && !paymentMethod.equals("PayPal")) {
                                paymentMethod = getResources().getString(R.string.coupon);
                            }
                            // A variation_id other than "0" or empty marks a variation. Its
                            // product name is replaced by the first two meta values joined, so
                            // values "A" and "B" give "A | B". With fewer than two meta entries
                            // the plain product name is kept.
                            if (!subId.equals("0") && !subId.equals("")) {
                                JSONArray metaData = jsonObj.getJSONArray("meta");

                                if (metaData.length() > 1) {
                                    JSONObject firstObject = metaData.getJSONObject(0);
                                    String firstValue = firstObject.getString("value");

                                    JSONObject secondObject = metaData.getJSONObject(1);
                                    String secondValue = secondObject.getString("value");
                                    product = firstValue + " | " + secondValue;
                                }
                            }

                            // tmp hash map for single subscription
                            HashMap<String, String> order = new HashMap<>();

                            // adding each child node to HashMap key => value
                            order.put("id", id);
                            order.put("date", date);
                            order.put("total", total);
                            order.put("payment_method", paymentMethod);
                            order.put("product", product);
                            order.put("switch_url", switchUrl);
                            order.put("status", status);

                            // adding subscription to list
                            subscriptionItems.add(order);

                        }

                    } else {
                        Log.e("ServiceHandler", "Couldn't get any data from the url");
                    }

                }

            } catch (JSONException e) {
                // A malformed body or a missing required field stops parsing at that point; the
                // exception is printed and sent to Crashlytics.
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is dismissed first so it closes whatever the outcome.
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (hasSubscriptions) {

                // The key and view-id arrays pair by position: "id" fills order_id, "date" fills
                // date, and so on. switch_url is kept in each map but is not bound to any view.
                listAdapter = new SimpleAdapter(
                        MySubscriptions.this, subscriptionItems,
                        R.layout.listview_my_orders, new String[]{
                        "id", "date", "total", "status", "product", "payment_method"
                },
                        new int[]{
                                R.id.order_id, R.id.date, R.id.total, R.id.status,
                                R.id.tvProduct, R.id.tvPaymentMethod
                        }
                );

                listView.setAdapter(listAdapter);
            } else {
                // The empty view appears only when a response was parsed and its array was empty.
                // A null body leaves the screen blank.
                if (subscriptionsKeyFound) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
