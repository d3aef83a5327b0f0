/*
 * Shows the account screen: the current plan and its status, plus buttons for address, masters,
 * orders, upgrade and logout. On creation it first renders the subscription cached under the
 * "subscription" key of the "user_data" preferences through updateSubscription, with the on-hold
 * dialog suppressed. It then starts a GetJsonTask for "get-subscription" whose result goes to an
 * AccountUpdateHandler built with this activity. updateSubscription fills the public fields
 * hasSubscription, hasOnHold, needsPayment, orderId and manageUrl, and the plan button and the
 * on-hold dialog's buttons read them later. Logout, from the button or the menu, clears every key
 * in "user_data" and replaces this screen with Login.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.account.AccountUpdateHandler;
import app.account.AppUtils;
import app.account.ResponseValidator;
import app.billing.GetJsonTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public because the subscription handler receives this activity and works with its
 * views and subscription state.
 */
public class MyAccount extends AppCompatActivity {

    /**
     * Both context and activity are set to this instance at the start of onCreate and are null
     * before it runs.
     */
    public Context context;                // A general use context object
    public Activity activity;              // A general use activity object
    /**
     * Raw "type" string from the subscription JSON; ResponseValidator.formatLabel turns it into
     * the label inside the plan button text.
     */
    public String planType;

    // Buttons
    public Button addressButton, subscriptionsButton, myMastersButton, ordersButton, upgradeButton, logoutButton;
    /**
     * actionText is written only when the on-hold dialog is built for a plan that needs payment.
     */
    public TextView statusText, actionText;
    public GetJsonTask subscriptionTask;
    /**
     * Stays null when the cached preference string cannot be parsed, for example the empty default
     * on a first visit.
     */
    public JSONObject subscription;
    /**
     * Both flags start false and are reset again in onCreate, so a plan button click before any
     * data arrives does nothing.
     */
    public boolean hasSubscription = false, hasOnHold = false;
    /**
     * orderId stays "0" and manageUrl stays empty until a paid or on-hold plan has been read;
     * status is null until then.
     */
    public String status, message = "", manageUrl = "", viewUrl = "", action = "", orderId = "0";
    /**
     * Decides whether the plan button opens the Order screen inside the app (true) or opens
     * manageUrl in an external viewer (false).
     */
    public boolean needsPayment = false;
    /**
     * Null until the dialog has been shown once; each new showing builds a fresh Dialog and
     * replaces this reference.
     */
    public Dialog onHoldDialog;

    /**
     * Reads only the object under the key "subscription"; if that key is missing or JSON null,
     * every field keeps its previous value. The type and both flags are always read. The remaining
     * fields are read only for a paid or on-hold plan. Any missing key throws JSONException after
     * earlier fields were already assigned, so the state can be partly updated. showOnHoldDialog
     * false suppresses the on-hold dialog.
     */
    public void updateSubscription(JSONObject json, boolean showOnHoldDialog) throws JSONException {
        if(json.has("subscription") && !json.isNull("subscription")) {
            JSONObject data = json.getJSONObject("subscription");
            planType = data.getString("type");
            hasOnHold = data.getBoolean("has_on_hold");
            hasSubscription = data.getBoolean("has_subscription");
            // Example: has_subscription true and type "premium" reads the six detail fields and
            // relabels the plan button; both flags false takes the else branch, which labels the
            // plan as free and leaves the status text unchanged.
            if(hasSubscription || hasOnHold) {
                manageUrl = data.getString("manage_url");
                status = data.getString("status");
                // Html.fromHtml strips markup so the message is plain text; an empty result keeps
                // the on-hold dialog from appearing.
                message = Html.fromHtml(data.getString("message")).toString();
                orderId = data.getString("order_id");
                action = data.getString("action");
                needsPayment = data.getBoolean("needs_payment");

                // Labels change only after all six detail fields were read, so a missing key
                // throws before any label is touched.
                subscriptionsButton.setText(getResources().getString(R.string.your_plan, ResponseValidator.formatLabel(planType)));
                statusText.setText(getResources().getString(R.string.status, ResponseValidator.formatLabel(status)));

                // onCreate passes false here, so cached data never opens the dialog; it can only
                // appear when showOnHoldDialog is true and the plan is on hold with a message.
                if (hasOnHold && message.length() > 0 && showOnHoldDialog) {
                    onHoldDialog = new Dialog(context, R.style.MyDialogTheme2);
                    onHoldDialog.setContentView(R.layout.on_hold_dialog);

                    ImageButton close;
                    Button pay, view, dismiss;
                    TextView messageText;

                    close = (ImageButton) onHoldDialog.findViewById(R.id.bBack);
                    pay = (Button) onHoldDialog.findViewById(R.id.bPay);
                    view = (Button) onHoldDialog.findViewById(R.id.bView);
                    dismiss = (Button) onHoldDialog.findViewById(R.id.bDismiss);
                    messageText = (TextView) onHoldDialog.findViewById(R.id.tvMessage);

                    // The pay button is made visible only here; otherwise it keeps the visibility
                    // set in the dialog layout.
                    if(needsPayment) {
                        actionText.setText(action);
                        pay.setVisibility(View.VISIBLE);
                    }

                    messageText.setText(message);

                    // Runs after the needsPayment check, so an empty action hides the pay button
                    // even when payment is needed.
                    if(action.length() == 0) pay.setVisibility(View.GONE);

                    dismiss.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onHoldDialog.dismiss();
                        }
                    });

                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onHoldDialog.dismiss();
                        }
                    });

                    // Opens manageUrl with any app that handles ACTION_VIEW and leaves the dialog
                    // open behind it.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(manageUrl));
                            startActivity(myIntent);
                        }
                    });

                    // Passes orderId and manageUrl to Order as "order_id" and "checkout_url",
                    // dismisses the dialog before leaving, then finishes so Back does not return
                    // to this stale screen.
                    pay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myIntent = new Intent(MyAccount.this, Order.class);
                            myIntent.putExtra("order_id", orderId);
                            myIntent.putExtra("checkout_url", manageUrl);
                            onHoldDialog.dismiss();
                            startActivity(myIntent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            finish();
                        }
                    });

                    onHoldDialog.show();
                }
            } else subscriptionsButton.setText(getResources().getString(R.string.your_plan, getResources().getString(R.string.free)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        // Set a toolbar to replace the action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Assigned before the cached subscription is rendered and before the AppUtils calls below,
        // which take this context.
        context = this;
        activity = this;
        hasSubscription = false;
        hasOnHold = false;

        // getSupportActionBar can return null; the exception is logged and the screen continues
        // without the Up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch(NullPointerException n) {
            n.printStackTrace();
            Crashlytics.logException(n);
        }

        // Assumes the application class is AnalyticsApplication; setting "&cd" to the screen title
        // before sending records the screen view under that name.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.set("&cd", getResources().getString(R.string.title_activity_my_account));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        addressButton = (Button) findViewById(R.id.bAddress);
        myMastersButton = (Button) findViewById(R.id.bMyMasters);
        ordersButton = (Button) findViewById(R.id.bOrders);
        subscriptionsButton = (Button) findViewById(R.id.bSubscriptions);
        statusText = (TextView) findViewById(R.id.tvStatus);
        upgradeButton = (Button) findViewById(R.id.bUpgrade);
        logoutButton = (Button) findViewById(R.id.bLogout);
        LinearLayout planLayout = (LinearLayout) findViewById(R.id.llPlan);
        actionText = (TextView) findViewById(R.id.tvAction);

        // The same "user_data" file is cleared by both logout paths, which also removes this
        // cached subscription.
        SharedPreferences userData = getSharedPreferences("user_data", Context.MODE_PRIVATE);

        try {
            // The cached object is wrapped under "subscription" because updateSubscription reads
            // only that key; an empty or malformed stored string throws here and nothing is
            // rendered until the network result arrives.
            subscription = new JSONObject(userData.getString("subscription", ""));
            JSONObject data = new JSONObject();
            data.put("subscription", subscription);
            updateSubscription(data, false);
        } catch(JSONException j) {
            j.printStackTrace();;
        }

        // New task to fetch the user's current subscription
        subscriptionTask = new GetJsonTask(
                AppUtils.buildApiUrl("get-subscription", context),
                "",
                AppUtils.getStoredToken(context),
                null);

        // The callback is attached before execute so the task has a handler when the request
        // completes.
        subscriptionTask.callback = new AccountUpdateHandler(this);

        // Execute the subscriptionTask
        subscriptionTask.execute();

        // Clicking on addressButton opens the address screen
        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MyAccount.this, MyAddress.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        myMastersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MyAccount.this, MyMasters.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        ordersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MyAccount.this, MyOrders.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // Does nothing on a free plan; a plan needing payment goes to Order and closes this
        // screen, and any other paid or on-hold plan opens manageUrl externally.
        subscriptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(hasSubscription || hasOnHold) {
                    if(needsPayment) {
                        Intent myIntent = new Intent(MyAccount.this, Order.class);
                        myIntent.putExtra("order_id", orderId);
                        myIntent.putExtra("checkout_url", manageUrl);
                        // The on-hold dialog only exists if it has been shown
                        if (onHoldDialog != null) onHoldDialog.dismiss();
                        startActivity(myIntent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    } else {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(manageUrl));
                        startActivity(myIntent);
                    }
                }
            }
        });

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MyAccount.this, Upgrade.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // editor.clear removes every key in "user_data", including the stored token and cached
        // subscription; apply writes asynchronously, and finish keeps this screen off the back
        // stack.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear any locally stored information, i.e. perform the 'user logout' action
                SharedPreferences userData = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = userData.edit();
                editor.clear();
                editor.apply();
                // Return the user to the login screen
                Intent myIntent = new Intent(MyAccount.this, Login.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.menu_basic, menu);
        return true;
    }

    /**
     * Every branch falls through to the superclass call, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() ==  android.R.id.home) {
            // Respond to the action bar's Up/Home button
            finish();
        } else if (item.getItemId() == R.id.upgrade) {
            Intent intent = new Intent(this, Upgrade.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.support) {
            Intent intent = new Intent(this, Support.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.faq) {
            Intent intent = new Intent(this, Faq.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.about) {
            Intent intent = new Intent(this, About.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.logout){
            // Clear any locally stored information, i.e. perform the 'user logout' action
            SharedPreferences userData = getSharedPreferences("user_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userData.edit();
            editor.clear();
            editor.apply();
            // Re-direct to the login activity
            Intent intent = new Intent(this, Login.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        } else if (item.getItemId() == R.id.tos) {
            Intent intent = new Intent(this, TermsOfService.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.dataPolicy) {
            Intent intent = new Intent(this, DataPolicy.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.cookies) {
            Intent intent = new Intent(this, CookiesPolicy.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.rate) {
            // Tries the store app's market: scheme first; if no activity handles it,
            // ActivityNotFoundException triggers the web page fallback for the same package name.
            String appPackage = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appPackage)));
            } catch (ActivityNotFoundException a) {
                a.printStackTrace();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
