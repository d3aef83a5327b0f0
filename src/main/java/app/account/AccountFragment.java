/*
 * Builds the account screen from fragment_account, sends one screen view to the analytics tracker,
 * and wires each button to another activity, a bottom-navigation tab or logout. onAttach() stores
 * the host as Main first, because refreshPlan() reads its resumed flag and the masters button uses
 * its bottomNavigation. The plan label is first drawn from a UserSubscription made with no JSON.
 * Each onResume() then starts a GetJsonTask whose SubscriptionResponseHandler fills subscription
 * and calls refreshPlan(true). Only that second path can open the on-hold dialog, since
 * onCreateView() passes false.
 */
package app.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.billing.GetJsonTask;
import app.billing.MessageDialog;
import app.billing.UserSubscription;

import lorsadex.app.AnalyticsApplication;
import lorsadex.app.Login;
import lorsadex.app.Main;
import lorsadex.app.MyAddress;
import lorsadex.app.MyOrders;
import lorsadex.app.Order;
import lorsadex.app.R;
import lorsadex.app.Subscription;
import lorsadex.app.Upgrade;

import org.json.JSONException;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Account screen showing the current plan and links to address, orders, subscription, upgrade and
 * logout. Plan data is fetched again from the server on every onResume() call.
 */
public class AccountFragment extends Fragment {

    /**
     * Set in onCreateView() to the AppTheme wrapper around the activity, not to the activity
     * itself; intents, resources, preferences and dialogs in this class all go through it.
     */
    public Context context;
    // XML ui elements
    public Button addressButton;
    public Button myMastersButton;
    public Button ordersButton;
    public Button subscriptionsButton;
    public TextView statusView;
    public Button upgradeButton;
    public Button logoutButton;
    /**
     * Assigned in onAttach(), which runs before onCreateView(), so refreshPlan() and the masters
     * button can read it.
     */
    public Main mainActivity;
    public GetJsonTask subscriptionTask;
    /**
     * Shared with SubscriptionResponseHandler, which reloads it in place from the server JSON, or
     * creates it if it is still null.
     */
    public UserSubscription subscription;
    public View rootView;
    public Activity activity;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The API url and stored token are read through context, so onCreateView() must already
        // have set it; in the fragment lifecycle onResume() comes after onCreateView().
        AppUtils.logDebug("FRAGMENT MASTERS", "ON RESUME");
        // A new task is built on every onResume() call. Its result goes to SubscriptionResponseHandler,
        // which updates subscription and calls refreshPlan(true).
        subscriptionTask = new GetJsonTask(
                AppUtils.buildApiUrl("get-subscription", context),
                "",
                AppUtils.getStoredToken(context),
                null
        );
        subscriptionTask.callback = new SubscriptionResponseHandler(this);
        subscriptionTask.execute();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get the reference of all inflated layout views
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        // Stored before anything else runs, since refreshPlan() and every click handler below use
        // this field.
        context = themedContext;
        activity = getActivity();
        // Inflating through cloneInContext applies AppTheme to the layout; attachToRoot is false
        // because the fragment manager adds rootView to the container itself.
        rootView = inflater.cloneInContext(themedContext).inflate(R.layout.fragment_account, container, false);
        // get reference to the screen tracker and set variable for custom dimension
        AnalyticsApplication application = (AnalyticsApplication) activity.getApplication();
        Tracker analyticsTracker = application.getTracker();
        // The &cd field is the screen name in the Analytics measurement protocol, so the screen
        // view sent next is labelled with the account title.
        analyticsTracker.set("&cd", getResources().getString(R.string.title_activity_my_account));
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        addressButton = (Button) rootView.findViewById(R.id.bAddress);
        myMastersButton = (Button) rootView.findViewById(R.id.bMyMasters);
        ordersButton = (Button) rootView.findViewById(R.id.bOrders);
        subscriptionsButton = (Button) rootView.findViewById(R.id.bSubscriptions);
        statusView = (TextView) rootView.findViewById(R.id.tvStatus);
        upgradeButton = (Button) rootView.findViewById(R.id.bUpgrade);
        logoutButton = (Button) rootView.findViewById(R.id.bLogout);
        LinearLayout planLayout = (LinearLayout) rootView.findViewById(R.id.llPlan);
        try {
            // A UserSubscription built from null JSON gives a state to draw before the server
            // answers, and passing false keeps the on-hold dialog closed here. If the constructor
            // throws, subscription stays null and the exception is only logged.
            subscription = new UserSubscription(null, context);
            refreshPlan(false);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        addressButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, MyAddress.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
        );
        myMastersButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switches the host's bottom navigation to the masters tab instead of
                        // starting an activity.
                        mainActivity.bottomNavigation.setSelectedItemId(R.id.nav_my_masters);
                    }
                }
        );
        ordersButton.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, MyOrders.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
        );
        subscriptionsButton.setOnClickListener(

                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A free plan does nothing on click. With an active or on-hold plan, one
                        // that needs payment opens its order by orderId; any other opens the
                        // subscription screen.
                        if (subscription.hasSubscription || subscription.hasOnHold) {
                            if (subscription.needsPayment) {
                                Intent intent = new Intent(context, Order.class);
                                intent.putExtra("order_id", subscription.orderId);
                                startActivity(intent);
                                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } else {
                                AppUtils.logDebug("FRAGMENT ACCOUNT", "Start Subscription Screen intent");
                                Intent intent = new Intent(context, Subscription.class);
                                startActivity(intent);
                                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                        }
                    }
                }
        );
        upgradeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, Upgrade.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
        );
        logoutButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears every key in user_data, including the bearer token that
                        // ServiceHandler reads. It then opens Login and finishes the activity, so
                        // Back does not return to this screen.
                        SharedPreferences preferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.clear();
                        editor.apply();
                        Intent intent = new Intent(context, Login.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        activity.finish();
                    }
                }
        );
        return rootView;
    }

    /**
     * Shows the current plan and its status. When the subscription is on hold and has just been
     * updated, its message is shown in a dialog.
     *
     * @param subscriptionIsUpdated whether the subscription has just been refreshed
     */

    public void refreshPlan(boolean subscriptionIsUpdated) {
        // only update while the main activity is resumed
        if (!mainActivity.resumed) {
            // Returning here leaves the views showing the previous plan until a later call finds
            // the activity resumed.
            return;
        }

        if (subscription.hasSubscription || subscription.hasOnHold) {
            statusView.setVisibility(View.VISIBLE);
            // The type and status values each pass through ResponseValidator.formatLabel before
            // they fill the your_plan and status strings.
            subscriptionsButton.setText(
                    getResources().getString(
                            R.string.your_plan,
                            ResponseValidator.formatLabel(subscription.type)
                    )
            );
            statusView.setText(
                    getResources().getString(
                            R.string.status,
                            ResponseValidator.formatLabel(subscription.status)
                    )
            );
            // All three must hold: an on-hold plan, a fresh server result, and a non-empty
            // message. A plan with only hasSubscription set never gets the dialog.
            if (subscription.hasOnHold && subscriptionIsUpdated && subscription.message.length() > 0) {
                final MessageDialog messageDialog = new MessageDialog(context);
                // The Pay button is offered only when payment is due and action is non-empty; the
                // other branch passes an empty positive label.
                if (subscription.needsPayment && subscription.action.length() > 0) {
                    messageDialog.showGenericDialog(
                            context.getResources().getString(R.string.warning),
                            subscription.message,
                            context.getResources().getString(R.string.pay),
                            context.getResources().getString(R.string.dismiss),
                            context.getResources().getString(R.string.view),
                            true
                    );
                } else {
                    messageDialog.showGenericDialog(
                            context.getResources().getString(R.string.warning),
                            subscription.message,
                            "",
                            context.getResources().getString(R.string.dismiss),
                            context.getResources().getString(R.string.view),
                            true
                    );
                }
                // Neutral opens the subscription screen, positive opens the order that needs
                // payment, and negative only closes the dialog.
                messageDialog.listener = new MessageDialog.DialogListener() {
                    @Override
                    public void onNeutralClick(Dialog dialog, View rootView) {
                        dialog.dismiss();
                        Intent intent = new Intent(context, Subscription.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onPositiveClick(Dialog dialog, View rootView) {
                        // subscription.orderId is read at click time, so a reload of subscription
                        // after the dialog opened changes which order is shown.
                        Intent intent = new Intent(context, Order.class);
                        intent.putExtra("order_id", subscription.orderId);
                        dialog.dismiss();
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }

                    @Override
                    public void onNegativeClick(Dialog dialog, View rootView) {
                        dialog.dismiss();
                    }
                };
            }
        } else {
            // Free plans hide the status line and fill the plan label with the free string.
            statusView.setVisibility(View.GONE);
            subscriptionsButton.setText(getResources().getString(R.string.your_plan, getResources().getString(R.string.free)));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any host that is not Main fails this cast. The ClassCastException is rethrown with
            // the host's toString() so the log names that activity.
            mainActivity = (Main) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " Not MainActivity class instance");
        }
    }
}
