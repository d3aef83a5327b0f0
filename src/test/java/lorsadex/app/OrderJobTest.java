/*
 * Drives the checkout screen, Order, against ApiServer. A billing form is saved, and the cart
 * answer fills the price labels. The terms box gates the checkout request, and the payment page
 * comes back as a redirect URL that the WebView loads. No page really loads, so the helpers hand
 * the WebView client each page event themselves, and pay reads the payment page's redirect over
 * plain HTTP. The helpers must run in order: saveBillingForm, then checkout, then pay. Each one
 * waits on state that the step before it produces: countryData, cartData and redirectUrl.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import apiserver.ApiServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Checkout. The WebView loads no page under Robolectric, so each test hands the app's
 * OrderWebViewClient the pages the server sends it to, as the WebView would.
 */
public class OrderJobTest extends MasteringJobTest {
    /**
     * Fills both name fields and the country check box, then submits. Waiting for countryData
     * first keeps the form untouched until the country list has arrived. cartData being set is the
     * sign that the save went through and the cart answer came back.
     */
    private static void saveBillingForm(Order order) {
        waitFor(() -> order.countryData != null);
        order.firstNameInput.setText("Mia");
        order.lastNameInput.setText("Stone");
        order.countryCheckBox.setChecked(true);
        order.orderButton.performClick();
        waitFor(() -> order.cartData != null);
    }

    /** Waits for the checkout's payment page and finishes loading it. */
    private static WebViewClient paymentPage(Order order) {
        // redirectUrl is set only once the checkout answer is in. The client is taken from the
        // shadow and then told the page finished, which is what makes the WebView visible.
        waitFor(() -> order.redirectUrl != null);
        WebViewClient client = shadowOf(order.webView).getWebViewClient();
        assertEquals(order.redirectUrl, shadowOf(order.webView).getLastLoadedUrl());
        client.onPageFinished(order.webView, order.redirectUrl);
        assertEquals(View.VISIBLE, order.webView.getVisibility());
        return client;
    }

    private static WebViewClient checkout(Order order) {
        // The box is ticked before the click. Left unticked, the click only shows
        // please_accept_terms and sends no checkout request, as the first test checks.
        order.termsCheckBox.setChecked(true);
        order.orderButton.performClick();
        return paymentPage(order);
    }

    /** The billing stand-in marks the order paid; its payment page then sends to order-received. */
    private static void pay(Order order, WebViewClient client) throws Exception {
        // Marks as paid the order whose id the last checkout answer carried, so the later
        // order-received redirect belongs to a paid order.
        ApiServer.state().setPaid(ApiServer.lastRequest("checkout").answerJson().getInt("order_id"));
        HttpURLConnection page = (HttpURLConnection) new URL(order.redirectUrl).openConnection();
        // Redirects are not followed, so the Location header of the payment page's own answer can
        // be read; getHeaderField is what opens the connection.
        page.setInstanceFollowRedirects(false);
        String received = page.getHeaderField("Location");
        assertTrue(received, received.contains("/checkout/order-received/"));
        // Reports the order-received URL as a page start, the event on which the app leaves
        // checkout.
        client.onPageStarted(order.webView, received, null);
    }

    @Test
    public void planFromBillingFormThroughCouponToPaymentEndsOnSend() throws Exception {
        // The extras describe a monthly unlimited plan. With isSubscription set, the paid order is
        // expected to end on Send with action subscription.
        Order order = launch(Order.class, new Intent(context, Order.class)
                .putExtra("isSubscription", true).putExtra("product_id", 2167)
                .putExtra("variation_id", 2170).putExtra("subscription_type", "unlimited")
                .putExtra("subscription_renewal", "month"));
        waitFor(() -> order.countryData != null);
        assertEquals(order.getString(R.string.billing_address), order.toolbarTitle.getText().toString());
        assertEquals("United States (US)", order.countrySpinner.getSelectedItem());
        assertEquals(View.VISIBLE, order.stateSpinner.getVisibility());
        // Choosing Germany must send exactly one currencies request carrying DE, and must swap the
        // state spinner for a free-text state input.
        order.countrySpinner.setSelection(order.countryAdapter.getPosition("Germany"));
        waitFor(() -> ApiServer.requestCount("currencies") == 1);
        assertEquals("DE", ApiServer.lastBody("currencies").getString("billing_country"));
        assertEquals(View.VISIBLE, order.stateInput.getVisibility());
        order.stateInput.setText("Bayern");

        saveBillingForm(order);
        JSONObject billing = ApiServer.lastBody("edit_customer").getJSONObject("customer")
                .getJSONObject("billing_address");
        assertEquals("DE", billing.getString("country"));
        assertEquals("Bayern", billing.getString("state"));
        assertEquals("Stone", billing.getString("last_name"));
        assertEquals("Unlimited | Month", order.productNameLabel.getText().toString());
        // Tax is 19 %, so 19.99 × 1.19 = 23.7881, shown rounded as 23.79€.
        assertEquals("19.99", order.amountLabel.getText().toString());
        assertEquals("MwSt. (19.00%)", order.taxLabel.getText().toString());
        assertEquals("23.79€", order.totalAmountLabel.getText().toString());

        // A click with the coupon field empty must only show coupon_empty; the real code is tried
        // next.
        order.couponButton.performClick();
        waitFor(() -> Shown.has(order, R.string.coupon_empty));
        order.couponInput.setText("WELCOME10");
        order.couponButton.performClick();
        waitFor(() -> order.discountLabel.getVisibility() == View.VISIBLE);
        assertEquals(1, ApiServer.requestCount("coupon"));
        // The coupon takes 2.00 off, and the total follows it: 17.99 × 1.19 = 21.4081, shown as
        // 21.41€.
        assertEquals("17.99", order.amountLabel.getText().toString());
        assertEquals("21.41€", order.totalAmountLabel.getText().toString());

        // The terms box is still unticked, so this click must be refused without any checkout
        // request.
        order.orderButton.performClick();
        waitFor(() -> Shown.has(order, R.string.please_accept_terms));
        assertEquals(0, ApiServer.requestCount("checkout"));
        pay(order, checkout(order));
        Intent send = waitForStart(order);
        assertEquals(Send.class.getName(), send.getComponent().getClassName());
        assertTrue(send.getBooleanExtra("status", false));
        assertEquals("subscription", send.getStringExtra("action"));
        assertEquals("unlimited", ApiServer.state().subscription("mia").getString("type"));
    }

    @Test
    public void masterOrderCancelledEndsOnSendAndPaidOnMain() throws Exception {
        // The same intent launches both orders, with the master list passed as a JSON string.
        int id = uploadMaster("song.wav").getInt("ID");
        Intent intent = new Intent(context, Order.class).putExtra("master_id", id)
                .putExtra("master_data", ApiServer.state().masters("mia").toString())
                .putExtra("product_id", 101).putExtra("variation_id", 2153);
        Order first = launch(Order.class, intent);
        saveBillingForm(first);
        assertEquals(first.getString(R.string.title_activity_send), first.productNameLabel.getText().toString());
        WebViewClient client = checkout(first);
        // Requesting the payment URL with cancel_order=true is the cancel path, and the app
        // answers it by opening Send with status false.
        client.shouldInterceptRequest(first.webView, first.redirectUrl + "&cancel_order=true");
        Intent failed = waitForStart(first);
        assertEquals(Send.class.getName(), failed.getComponent().getClassName());
        assertFalse(failed.getBooleanExtra("status", true));
        assertEquals("master_order", failed.getStringExtra("action"));

        // The address is complete now, so the next order goes straight to the cart.
        Order second = launch(Order.class, intent);
        waitFor(() -> second.cartData != null);
        // The order button reads proceed_to_paypal because the billing form is skipped.
        assertEquals(second.getString(R.string.proceed_to_paypal), second.orderButton.getText().toString());
        pay(second, checkout(second));
        Intent main = waitForStart(second);
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isOrder", false));
        // After the paid master order, the stored master_data map, keyed by the master id as a
        // string, must hold the new status.
        String stored = context.getSharedPreferences("user_data", 0).getString("master_data", "");
        assertEquals("mastering", new JSONObject(stored).getJSONObject(String.valueOf(id)).getString("post_status"));
        assertEquals("mastering", ApiServer.state().masterStatus(id));
    }

    @Test
    public void existingOrderGoesStraightToCheckoutAndClosesOncePaid() throws Exception {
        ApiServer.state().setSubscription("mia", "pro", "month");
        ApiServer.state().setSubscriptionStatus("mia", "on-hold");
        // The renewal order id of the on-hold subscription is the only extra. The screen must skip
        // both the billing form and the customer request and go straight to checkout.
        int renewal = ApiServer.state().subscription("mia").getInt("order_id");
        Order order = launch(Order.class, new Intent(context, Order.class).putExtra("order_id", renewal));
        WebViewClient client = paymentPage(order);
        assertEquals(String.valueOf(renewal), ApiServer.lastBody("checkout").getString("order_id"));
        assertEquals(0, ApiServer.requestCount("customer"));
        pay(order, client);
        // Here a paid order ends by finishing this screen rather than by starting Send or Main; on
        // the server the subscription turns active.
        waitFor(order::isFinishing);
        assertEquals("active", ApiServer.state().subscription("mia").getString("status"));
    }
}
