/*
 * Drives the Upgrade screen against the API server: each test seeds the server state for a
 * signed-in user, opens the screen through openUpgrade, clicks its controls and reads back the
 * shown text and the intents the screen starts. Started intents are taken one at a time, so each
 * check sees only what the click before it started. The second test covers a subscription the
 * server reports as on-hold, where the screen's message dialog stands between the user and any new
 * order.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import apiserver.ApiServer;

import org.junit.Test;

/** Plan prices by month and year, tier details, the trial offer, sign up, on hold. */
public class UpgradeJobTest extends JobTest {

    /**
     * Returns only once the subscription has loaded and the basic price is filled in, so a test
     * can read prices straight away.
     */
    private static Upgrade openUpgrade() {
        Upgrade upgrade = launch(Upgrade.class);
        // The wait needs exactly one prices request, so it stays unmet if the screen has asked for
        // prices twice by the time it checks.
        waitFor(() -> upgrade.userSubscription != null && ApiServer.requestCount("prices") == 1
                && upgrade.tvPriceBasic.getText().length() > 0);
        return upgrade;
    }

    @Test
    public void pricesByPeriodTierDetailsTrialAndSignUp() {
        signIn("nat");
        // The promotion text set on the server is what the trial button must show.
        ApiServer.state().setPromotion("nat", "Try Unlimited for a month");
        Upgrade upgrade = openUpgrade();
        waitFor(() -> upgrade.bTrialOffer.getVisibility() == View.VISIBLE);
        assertEquals("Try Unlimited for a month", upgrade.bTrialOffer.getText().toString());
        // Monthly amounts show before any period is picked; after rbYear the amounts change (basic
        // goes from €4.99 to €4.16) but keep the "/ month" label.
        assertEquals("€4.99 / month", upgrade.tvPriceBasic.getText().toString());
        assertEquals("€39.99 / month", upgrade.tvPriceStudio.getText().toString());
        upgrade.rbYear.performClick();
        assertEquals("€4.16 / month", upgrade.tvPriceBasic.getText().toString());
        assertEquals("€8.33 / month", upgrade.tvPricePro.getText().toString());

        // ivTwo selects the pro tier: its details show and the unlimited ones hide.
        upgrade.ivTwo.performClick();
        assertEquals(View.VISIBLE, upgrade.llPro.getVisibility());
        assertEquals(View.GONE, upgrade.llUnlimited.getVisibility());
        // The order still carries the year renewal picked with rbYear earlier, so the period
        // choice outlasts the change of tier.
        upgrade.bSign.performClick();
        // getNextStartedActivity takes the intent off the queue, so the later call sees only what
        // the trial button starts.
        Intent order = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Order.class.getName(), order.getComponent().getClassName());
        assertEquals(2174, order.getIntExtra("variation_id", 0));
        assertEquals(2167, order.getIntExtra("product_id", 0));
        assertEquals("pro", order.getStringExtra("subscription_type"));
        assertEquals("year", order.getStringExtra("subscription_renewal"));
        assertTrue(order.getBooleanExtra("isSubscription", false));

        // The trial offer orders unlimited (variation 2171) even though pro is selected.
        upgrade.bTrialOffer.performClick();
        order = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(2171, order.getIntExtra("variation_id", 0));
        assertEquals("unlimited", order.getStringExtra("subscription_type"));
    }

    @Test
    public void onHoldDialogDismissesOpensTheSubscriptionOrPaysTheRenewal() throws Exception {
        signIn("oli");
        ApiServer.state().setSubscription("oli", "basic", "month");
        // With the status on-hold, the screen opens its message dialog by itself once loaded.
        ApiServer.state().setSubscriptionStatus("oli", "on-hold");
        Upgrade upgrade = openUpgrade();
        waitFor(() -> upgrade.messageDialog != null);
        // bNo only hides the dialog; bSign then shows it again instead of starting an order, which
        // the null intent confirms.
        upgrade.messageDialog.findViewById(R.id.bNo).performClick();
        assertFalse(upgrade.messageDialog.isShowing());
        upgrade.bSign.performClick();
        assertTrue(upgrade.messageDialog.isShowing());
        assertNull(shadowOf(upgrade).getNextStartedActivity());

        // bMaybe opens Subscription; bYes pays the renewal, and its Order intent carries the
        // order_id from the server's subscription record rather than a product.
        upgrade.messageDialog.findViewById(R.id.bMaybe).performClick();
        assertEquals(Subscription.class.getName(),
                shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName());
        upgrade.messageDialog.findViewById(R.id.bYes).performClick();
        Intent pay = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Order.class.getName(), pay.getComponent().getClassName());
        assertEquals(ApiServer.state().subscription("oli").getInt("order_id"), pay.getIntExtra("order_id", 0));
        assertTrue(pay.getBooleanExtra("isSubscription", false));
    }
}
