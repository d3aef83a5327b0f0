/*
 * Opens the Subscription screen the way a user does, from Main's account tab, and checks what it
 * shows and what its buttons do for each status. openFromAccountTab waits for get-subscription and
 * the account status view. It then clicks either the subscriptions button or, when a status brings
 * up a MessageDialog, the given dialog button. Main's next started intent is launched as the
 * Subscription screen. The state set on ApiServer before opening decides which path applies.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import app.billing.MessageDialog;

import apiserver.ApiServer;

import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The subscription screen, reached from the account tab as the app does. */
public class SubscriptionJobTest extends JobTest {

    private Subscription openFromAccountTab(int dialogButton) {
        Main main = launch(Main.class);
        main.bottomNavigation.setSelectedItemId(R.id.nav_my_account);
        waitFor(() -> ApiServer.requestCount("get-subscription") >= 1
                && main.accountFragment.statusView.getVisibility() == View.VISIBLE);
        // Zero means no dialog is expected; any other value is the id of a dialog button to press.
        if (dialogButton == 0) {
            main.accountFragment.subscriptionsButton.performClick();
        } else {
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
            ShadowDialog.getLatestDialog().findViewById(dialogButton).performClick();
        }
        // The intent Main started is launched directly, with whatever extras Main set.
        return launch(Subscription.class, waitForStart(main));
    }

    @Test
    public void showsDetailsCancelsReactivatesAndChangesPlan() throws Exception {
        signIn("kim");
        ApiServer.state().setSubscription("kim", "pro", "month");
        Subscription screen = openFromAccountTab(0);
        assertEquals("Pro | Month", screen.plan.getText().toString());
        assertEquals("active", screen.status.getText().toString());
        assertEquals("9.99€", screen.subscriptionPrice.getText().toString());
        assertEquals("9.99€", screen.totalAmount.getText().toString());
        assertEquals("Online payment", screen.paymentMethod.getText().toString());
        // The subscription was created during the test, so its start date is today in the default
        // locale's medium format.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()),
                screen.startDate.getText().toString());

        screen.cancelButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bNo).performClick();
        waitFor(() -> screen.status.getText().toString().equals("pending-cancel"));
        // Once the status is pending-cancel, the change button becomes reactivate and the cancel
        // button is hidden.
        assertEquals(screen.getString(R.string.reactivate), screen.changeButton.getText().toString());
        assertEquals(View.GONE, screen.cancelButton.getVisibility());
        assertEquals("pending-cancel", ApiServer.state().subscription("kim").getString("status"));

        screen.changeButton.performClick();
        waitFor(() -> screen.status.getText().toString().equals("active"));
        // One press must send exactly one reactivate-subscription request.
        assertEquals(1, ApiServer.requestCount("reactivate-subscription"));
        assertEquals(screen.getString(R.string.change_plan), screen.changeButton.getText().toString());
        screen.changeButton.performClick();
        Intent upgrade = shadowOf(screen).getNextStartedActivity();
        assertEquals(Upgrade.class.getName(), upgrade.getComponent().getClassName());
    }

    @Test
    public void onHoldPlanIsPaidFromItsScreen() throws Exception {
        signIn("lou");
        ApiServer.state().setSubscription("lou", "unlimited", "year");
        ApiServer.state().setSubscriptionStatus("lou", "on-hold");
        // An on-hold plan brings up a MessageDialog on the account tab, and bMaybe in that dialog
        // leads on to the Subscription screen.
        Subscription screen = openFromAccountTab(R.id.bMaybe);
        assertEquals(screen.getString(R.string.pay), screen.changeButton.getText().toString());
        screen.changeButton.performClick();
        Intent pay = waitForStart(screen);
        assertEquals(Order.class.getName(), pay.getComponent().getClassName());
        // The pay button opens Order with the renewal order's id, the entry point that the
        // existing-order test in OrderJobTest covers.
        assertEquals(ApiServer.state().subscription("lou").getInt("order_id"), pay.getIntExtra("order_id", 0));
    }
}
