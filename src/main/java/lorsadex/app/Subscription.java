/*
 * Shows the user's current subscription and lets them cancel, reactivate, pay for or change it.
 * onCreate builds a UserSubscription, copies its prices, billing address, status and reformatted
 * dates into the layout, then picks button labels and visibility from the status and hold flags.
 * The cancel button asks for confirmation through a MessageDialog and posts to the
 * cancel-subscription endpoint. The change button opens Order, posts to reactivate-subscription,
 * or opens Upgrade. Each successful post replaces the shared subscription field with the server's
 * user_subscription object, so the next click branches on the new state.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;


import app.account.AppUtils;
import app.billing.MessageDialog;
import app.billing.PostJsonTask;
import app.billing.UserSubscription;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import app.account.ResponseValidator;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.alerts.dialog.AlertDialogBuilder;

/**
 * The view fields are looked up once in onCreate and later rewritten by the network callbacks;
 * subscription is the one piece of state both button handlers branch on.
 */
public class Subscription extends AppCompatActivity {
    public  Toolbar  toolbar;
    /**
     * context and activity both point at this screen; they are set in onCreate and used inside the
     * anonymous listeners and callbacks, where this refers to the listener rather than the
     * activity.
     */
    public  Context  context;
    public  Activity activity;

    public TextView status;
    public TextView startDate;
    public TextView lastOrderDate;
    public TextView nextPaymentDateValue;
    public TextView nextPaymentDate;
    public TextView paymentMethod;
    public TextView plan;
    public TextView subscriptionPrice;
    public TextView amount;
    public TextView totalAmount;
    public TextView taxAmount;
    public TextView firstName;
    public TextView lastName;
    public TextView country;
    public TextView city;
    public TextView address;
    public TextView postCode;
    public Button cancelButton;
    public Button changeButton;
    public UserSubscription subscription;


    /**
     * Every view is filled before the click listeners are attached. The listeners sit outside the
     * JSONException try, so the buttons are wired even when building the subscription fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Action bar setup and the analytics screen hit share one try. If getSupportActionBar
        // returns null, the NullPointerException also skips the screen view, and the screen still
        // loads.
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            //ANALYTICS
            AnalyticsApplication application    = (AnalyticsApplication) getApplication();
            Tracker mTracker                        = application.getTracker();
            // &cd is the screen-name parameter, set to the localized title before the screen view
            // hit is sent.
            mTracker.set("&cd", getResources().getString(R.string.title_activity_my_subscriptions));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }catch(NullPointerException e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        context = this;
        activity = this;
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        status = findViewById(R.id.tvStatusValue);
        startDate = findViewById(R.id.tvStartDateValue);
        lastOrderDate = findViewById(R.id.tvLastOrderDateValue);
        nextPaymentDateValue = findViewById(R.id.tvNextPaymentDateValue);
        nextPaymentDate = findViewById(R.id.tvNextPaymentDate);
        paymentMethod = findViewById(R.id.tvPaymentMethodValue);
        plan = findViewById(R.id.tvPlan);
        subscriptionPrice = findViewById(R.id.tvSubscriptionPrice);
        amount = findViewById(R.id.tvAmount);
        totalAmount = findViewById(R.id.tvTotalAmount);
        taxAmount = findViewById(R.id.tvTaxAmount);
        firstName = findViewById(R.id.tvFirstName);
        lastName = findViewById(R.id.tvLastName);
        country = findViewById(R.id.tvCountry);
        city = findViewById(R.id.tvCity);
        address = findViewById(R.id.tvAddress);
        postCode = findViewById(R.id.tvPostCode);
        cancelButton = findViewById(R.id.ibCancel);
        changeButton = findViewById(R.id.ibChange);
        try {
            // Built with a null JSON object; the cancel and reactivate callbacks later rebuild it
            // from the server's user_subscription object. A JSONException here jumps to the catch
            // below and leaves the remaining views unfilled.
            subscription = new UserSubscription(null, context);
            // Prices go through String.valueOf, so they show in their default string form with no
            // currency formatting added here.
            taxAmount.setText(String.valueOf(subscription.priceInfo.tax));
            amount.setText(String.valueOf(subscription.priceInfo.price));
            totalAmount.setText(String.valueOf(subscription.priceInfo.total));
            subscriptionPrice.setText(String.valueOf(subscription.priceInfo.displayPrice));
            firstName.setText(subscription.billingAddress.firstName);
            lastName.setText(subscription.billingAddress.lastName);
            country.setText(subscription.billingAddress.country);
            city.setText(subscription.billingAddress.city);
            address.setText(subscription.billingAddress.address1);
            postCode.setText(subscription.billingAddress.postCode);
            AppUtils.logDebug("Subscription; COUNTRY", subscription.billingAddress.country);
            status.setText(subscription.status);
            // Server dates are parsed with the first pattern and shown in the device locale's
            // medium date style. nextPaymentDateString starts empty so the branches below can
            // still use it when parsing fails.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            DateFormat df2 = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            String nextPaymentDateString = "";
            // All three parses run before any text is set, so one bad date leaves the start date,
            // last order date and payment method unset and the next payment date empty.
            try{
                Date tempStartDate = df.parse(subscription.startDate);
                Date tempLastOrderDate = df.parse(subscription.lastPaymentDate);
                Date tempNextPaymentDate = df.parse(subscription.nextPaymentDate);
                nextPaymentDateString = df2.format(tempNextPaymentDate);
                startDate.setText(df2.format(tempStartDate));
                lastOrderDate.setText(df2.format(tempLastOrderDate));
                paymentMethod.setText(subscription.paymentMethod);
            }catch(ParseException e){
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            // The first matching case wins. Pending-cancel relabels the date as an expiration
            // date, hides Cancel and turns Change into Reactivate. On hold with payment due turns
            // Change into Pay and leaves the date value untouched. On hold alone hides Change. Any
            // other state just shows the next payment date.
            if(subscription.status.equals("pending-cancel")){
                nextPaymentDateValue.setText(nextPaymentDateString);
                nextPaymentDate.setText(getResources().getString(R.string.expiration_date));
                cancelButton.setVisibility(View.GONE);
                changeButton.setText(getResources().getString(R.string.reactivate));
            }else if(subscription.hasOnHold && subscription.needsPayment){
                changeButton.setText(getResources().getString(R.string.pay));
                cancelButton.setVisibility(View.VISIBLE);
            }else if(subscription.hasOnHold){
                changeButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                nextPaymentDateValue.setText(nextPaymentDateString);
            }else{
                nextPaymentDateValue.setText(nextPaymentDateString);
            }
            // Plan label comes from string resources named after the data. Type t looks up
            // "t_account", and the period value is itself the resource name. The label reads
            // "<account> | <period>". Both must exist as string resources in lorsadex.app,
            // since getIdentifier returns 0 for unknown names.
            String account  = subscription.type + "_account";
            account         = getResources().getString(getResources().getIdentifier(account,
                    "string", "lorsadex.app"));
            String period   = subscription.period;
            period          = getResources().getString(getResources().getIdentifier(period,
                    "string", "lorsadex.app"));
            account += " | " + period;
            plan.setText(account);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // Asks for confirmation first. Only the dialog's negative action sends the cancellation;
        // the positive action just dismisses and the neutral action does nothing.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getResources().getString(R.string.cancel_subscription_question);
                String message = getResources().getString(R.string.cancel_subscription_message);
                String neutralMessage = getResources().getString(R.string.no_go_back);
                String negativeMessage = getResources().getString(R.string.yes_cancel);
                MessageDialog messageDialog = new MessageDialog(context);
                // The full confirmation dialog needs a title, a message and at least one button
                // label. If any of these string resources is empty, it falls back to a processing
                // dialog that shows only the message.
                if (title.length() > 0 && message.length() > 0
                        && (neutralMessage.length() > 0 || negativeMessage.length() > 0)) {
                    messageDialog.showGenericDialog(title, message, neutralMessage, negativeMessage, "", true);
                } else {
                    messageDialog.showProcessing(message, true);
                }
                messageDialog.listener = new MessageDialog.DialogListener() {
                    @Override
                    public void onNegativeClick(Dialog dialog, View view) {
                        // The confirmation closes before the request starts, and the task gets its
                        // own new MessageDialog.
                        dialog.dismiss();
                        String url = AppUtils.buildApiUrl("cancel-subscription", context);
                        // The body is an empty JSON object; the only per-user value sent is the
                        // stored token.
                        JSONObject postData = new JSONObject();
                        String token = AppUtils.getStoredToken(context);
                        PostJsonTask postTask = new PostJsonTask(url, postData, token, new MessageDialog(context));
                        postTask.callback = new PostJsonTask.PostResultCallback() {
                            @Override
                            public void onResult(JSONObject result) throws JSONException {
                                // Only a response that ResponseValidator accepts changes anything.
                                // Otherwise the screen keeps its old subscription and layout.
                                if(ResponseValidator.isValidResponse(result, context, activity)){
                                    try {
                                        JSONObject userSubscription = result.getJSONObject("user_subscription");
                                        // Replacing the field matters because the change button
                                        // reads subscription.status on its next click, so after
                                        // this it takes the reactivate path.
                                        subscription = new UserSubscription(userSubscription, context);
                                        status.setText(subscription.status);
                                        // Switches to the same pending-cancel layout that onCreate
                                        // chooses, but leaves the date value text as it was.
                                        nextPaymentDate.setText(getResources().getString(R.string.expiration_date));
                                        cancelButton.setVisibility(View.GONE);
                                        changeButton.setText(getResources().getString(R.string.reactivate));
                                        AlertDialogBuilder.AlertBuilder alertBuilder = AlertDialogBuilder.create();
                                        alertBuilder.setActivity(activity);
                                        alertBuilder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                                        alertBuilder.setText(getResources().getString(R.string.saved));
                                        alertBuilder.duration = -1;
                                        alertBuilder.build().show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Crashlytics.logException(e);
                                    }
                                }
                            }
                        };
                        postTask.execute();
                    }
                    @Override
                    public void onPositiveClick(Dialog dialog, View view) { dialog.dismiss(); }
                    @Override
                    public void onNeutralClick(Dialog dialog, View view) {
                    }
                };
            }
        });
        // Payment takes priority: a subscription that needs payment opens Order even when it is
        // pending cancel. Otherwise pending-cancel reactivates, and every other state opens
        // Upgrade.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(subscription.needsPayment){
                    // The order id travels as the order_id extra, and this screen finishes so that
                    // Back does not return to a stale subscription view.
                    Intent intent = new Intent(context, Order.class);
                    intent.putExtra("order_id", subscription.orderId);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }else if(subscription.status.equals("pending-cancel")){
                    // Same request shape as cancellation: an empty body, the stored token and a
                    // new MessageDialog for the task.
                    String url = AppUtils.buildApiUrl("reactivate-subscription", context);
                    JSONObject postData = new JSONObject();
                    String token = AppUtils.getStoredToken(context);
                    PostJsonTask postTask = new PostJsonTask(url, postData, token, new MessageDialog(context));
                    postTask.callback = new PostJsonTask.PostResultCallback() {
                        @Override
                        public void onResult(JSONObject result) throws JSONException {
                            if(ResponseValidator.isValidResponse(result, context, activity)){
                                // Unlike the cancel callback, there is no local catch here, so a
                                // missing user_subscription throws JSONException out of onResult
                                // to PostJsonTask.
                                JSONObject userSubscription = result.getJSONObject("user_subscription");
                                subscription = new UserSubscription(userSubscription, context);
                                status.setText(subscription.status);
                                // Restores the active layout: the label reads next payment date
                                // again, Cancel reappears and the button becomes Change plan.
                                nextPaymentDate.setText(getResources().getString(R.string.next_payment_date));
                                cancelButton.setVisibility(View.VISIBLE);
                                changeButton.setText(getResources().getString(R.string.change_plan));
                                AlertDialogBuilder.AlertBuilder alertBuilder = AlertDialogBuilder.create();
                                alertBuilder.setActivity(activity);
                                alertBuilder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                                alertBuilder.setText(getResources().getString(R.string.saved));
                                alertBuilder.duration = -1;
                                alertBuilder.build().show();
                            }
                        }
                    };
                    postTask.execute();
                }else{
                    // Upgrade is started without finish, so Back returns to this screen.
                    Intent intent = new Intent(context, Upgrade.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen, and the item is still passed to the superclass.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
