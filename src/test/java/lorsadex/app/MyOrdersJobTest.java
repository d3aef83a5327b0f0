/*
 * Checks the orders list: newest order first, a pay prompt only for the unpaid one, and Order
 * opened with that order's id. The subscription is put on hold before launch so an unpaid renewal
 * exists.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.billing.OrderItem;

import apiserver.ApiServer;

import org.junit.Test;

/** The orders list; an unpaid order offers pay, which opens Order for it. */
public class MyOrdersJobTest extends JobTest {

    @Test
    public void listsOrdersAndPaysTheUnpaidOne() {
        signIn("ivy");
        ApiServer.state().setSubscription("ivy", "pro", "month");
        // An on-hold subscription gives an unpaid renewal next to the paid first order.
        ApiServer.state().setSubscriptionStatus("ivy", "on-hold");
        MyOrders orders = launch(MyOrders.class);
        waitFor(() -> orders.ordersAdapter != null);

        // Newest first: the unpaid renewal, then the paid first order.
        assertEquals(2, orders.ordersList.getAdapter().getCount());
        OrderItem unpaid = orders.ordersAdapter.getItem(0);
        assertEquals(orders.getString(R.string.click_to_pay), unpaid.paymentMethod);
        assertEquals("Pro | Month", unpaid.product);
        shadowOf(orders.ordersList).performItemClick(1);
        // Clicking the paid order opens no pay prompt, so payPrompt stays null.
        assertNull(orders.payPrompt);

        shadowOf(orders.ordersList).performItemClick(0);
        // Accepting the prompt starts Order with the unpaid order's id as its extra.
        orders.payPrompt.findViewById(R.id.bYes).performClick();
        Intent pay = waitForStart(orders);
        assertEquals(Order.class.getName(), pay.getComponent().getClassName());
        assertEquals(unpaid.orderId, pay.getStringExtra("order_id"));
    }
}
