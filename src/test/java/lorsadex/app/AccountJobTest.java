/*
 * Drives the account tab in Main and the MyAccount screen against the API replacement. A user is
 * signed in and a plan is set on the server before launch. The tests check the plan and status
 * labels once loaded, that each button starts its screen, and that an on-hold plan offers to pay
 * its renewal order from both places.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import app.account.AccountFragment;
import app.billing.MessageDialog;

import apiserver.ApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The account tab and the MyAccount screen. */
public class AccountJobTest extends JobTest {

    /**
     * Selecting the bottom navigation item shows the tab, and the fragment field is read only
     * after that.
     */
    private static AccountFragment accountTab(Main main) {
        main.bottomNavigation.setSelectedItemId(R.id.nav_my_account);
        return main.accountFragment;
    }

    @Test
    public void accountTabShowsThePlanAndOpensEachScreen() {
        signIn("ann");
        ApiServer.state().setSubscription("ann", "pro", "month");
        Main main = launch(Main.class);
        AccountFragment account = accountTab(main);
        // The status text is filled in only after the subscription request returns, so the test
        // waits for it.
        waitFor(() -> account.statusView.getText().toString().equals("Status: Active"));
        assertEquals("Your plan: Pro", account.subscriptionsButton.getText().toString());

        // buttons and screens are parallel arrays: the button at index i must start the screen at
        // index i.
        Button[] buttons = {account.addressButton, account.ordersButton, account.subscriptionsButton,
                account.upgradeButton, account.logoutButton};
        Class<?>[] screens = {MyAddress.class, MyOrders.class, Subscription.class, Upgrade.class, Login.class};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            // getNextStartedActivity takes the intent off the queue, so each loop turn sees only
            // the start caused by its own click.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // My masters switches tabs instead of starting an activity.
        account.myMastersButton.performClick();
        assertEquals(R.id.nav_my_masters, main.bottomNavigation.getSelectedItemId());
    }

    @Test
    public void onHoldPlanOffersToPayItsRenewalOrder() throws Exception {
        signIn("bob");
        ApiServer.state().setSubscription("bob", "basic", "year");
        ApiServer.state().setSubscriptionStatus("bob", "on-hold");
        // The second order of the on-hold plan is the renewal order that the pay buttons must
        // open.
        String renewal = String.valueOf(ApiServer.state().orderIds("bob").get(1));

        Main main = launch(Main.class);
        accountTab(main);
        // On the tab, the on-hold notice appears as a MessageDialog, and its yes button starts
        // Order.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.bYes).performClick();
        Intent pay = waitForStart(main);
        assertEquals(Order.class.getName(), pay.getComponent().getClassName());
        // Compared through String.valueOf, so the extra may be of any type here. From MyAccount it
        // must be a String extra.
        assertEquals(renewal, String.valueOf(pay.getExtras().get("order_id")));

        MyAccount myAccount = launch(MyAccount.class);
        waitFor(() -> myAccount.onHoldDialog != null);
        assertEquals("Your plan: Basic", myAccount.subscriptionsButton.getText().toString());
        assertEquals("Status: On hold", myAccount.statusText.getText().toString());
        // View opens the subscription's manage url, taken from the server state, with a VIEW
        // intent.
        myAccount.onHoldDialog.findViewById(R.id.bView).performClick();
        Intent view = waitForStart(myAccount);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ApiServer.state().subscription("bob").getString("manage_url"), view.getDataString());
        myAccount.onHoldDialog.findViewById(R.id.bPay).performClick();
        pay = waitForStart(myAccount);
        assertEquals(Order.class.getName(), pay.getComponent().getClassName());
        assertEquals(renewal, pay.getStringExtra("order_id"));
    }
}
