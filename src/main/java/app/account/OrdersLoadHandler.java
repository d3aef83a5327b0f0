/*
 * Handles the orders list reply for MyOrders. When ResponseValidator accepts it and "orders" holds
 * a value, it binds the array to an OrderListAdapter and makes each row clickable. Clicking an
 * order that has a pay url and isn't completed opens a pay prompt. Accepting the prompt starts the
 * Order activity for that order and finishes MyOrders.
 */
package app.account;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.billing.GetJsonTask;
import app.billing.MessageDialog;
import app.billing.OrderItem;
import app.billing.OrderListAdapter;

import lorsadex.app.MyOrders;
import lorsadex.app.Order;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdersLoadHandler implements GetJsonTask.ResultCallback {

    public final MyOrders orders;

    public OrdersLoadHandler(MyOrders instance) {
        this.orders = instance;
    }

    @Override
    public void onResult(JSONObject data) throws JSONException {

        if(!ResponseValidator.isValidResponse(data, orders.appContext, orders.appActivity))
            return;

        // isNull is true both when "orders" is missing and when it is JSON null; either way the
        // list is left untouched.
        if(!data.isNull("orders")) {
            orders.ordersJson = data.getJSONArray("orders");
            orders.ordersAdapter = new OrderListAdapter(orders.appContext, orders.ordersJson, true);
            orders.ordersList.setAdapter(orders.ordersAdapter);
            orders.ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row's data is read from the adapter at click time, using the clicked
                    // position.
                    OrderItem orderInfo = orders.ordersAdapter.getItem(position);
                    final String payUrl = orderInfo.payUrl;
                    final String orderId = orderInfo.orderId;

                    // Only show dialog if the order has a pay url and isn't completed
                    if(!payUrl.equals("null") && !orderInfo.status.equals("completed")) {
                        // Show dialog
                        orders.payPrompt = new MessageDialog(orders.appContext);
                        // A payUrl equal to the text "null" counts as no pay url. Each qualifying
                        // click creates a new dialog and keeps it in payPrompt.
                        orders.payPrompt.showGenericDialog(
                                orders.appContext.getResources().getString(R.string.pay_order_question),
                                orders.appContext.getResources().getString(R.string.pay_order_message),
                                orders.appContext.getResources().getString(R.string.pay),
                                orders.appContext.getResources().getString(R.string.dismiss),
                                "", true
                        );
                        // The listener is stored on orders and then given to the dialog, so button
                        // presses reach these handlers.
                        orders.payPromptListener = new MessageDialog.DialogListener() {
                            @Override
                            public void onPositiveClick(Dialog dialog, View v) {
                                // View order to Pay
                                Intent orderPage = new Intent(orders.appContext, Order.class);
                                orderPage.putExtra("order_id", orderId);
                                // The dialog is dismissed before Order starts, and MyOrders is
                                // then finished so it leaves the back stack.
                                dialog.dismiss();
                                orders.startActivity(orderPage);
                                // Set transition
                                orders.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                // Finish activity
                                orders.finish();
                            }

                            @Override
                            public void onNegativeClick(Dialog dialog, View v) {
                                // Dismiss dialog
                                dialog.dismiss();
                            }

                            // No neutral action; the dialog is created with an empty neutral
                            // label.
                            @Override
                            public void onNeutralClick(Dialog dialog, View v) {

                            }
                        };
                        orders.payPrompt.listener = orders.payPromptListener;
                    }
                }
            });
        }
    }
}
