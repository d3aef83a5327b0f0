/*
 * Applies a coupon server response to the order screen. If the response fails the validation
 * check, nothing changes. Otherwise each of the tax, total, price and discount fields present
 * overwrites the cart data, and the labels are refreshed from the cart. The coupon input is then
 * hidden and the discount rows are shown. An alert reports the server's message, or a default
 * applied text. Checked JSON errors thrown while reading fields are rethrown through sneakyThrow,
 * because this onResult declares no exceptions.
 */
package app.account;

import android.text.Html;
import android.view.View;

import app.billing.PostJsonTask;
import lorsadex.app.Order;
import lorsadex.app.R;

import org.json.JSONObject;
import com.alerts.dialog.AlertDialogBuilder;

public class CouponResponseHandler implements PostJsonTask.PostResultCallback {
    public final Order order;

    public CouponResponseHandler(Order activity) {
        order = activity;
    }

    @Override
    public void onResult(JSONObject result) {
        try {
            // An invalid response returns before any cart field or view is touched, so the coupon
            // input and button stay visible for another try.
            boolean valid = ResponseValidator.isValidResponse(result, order.context, order.activity);

            if (!valid) {
                return;
            }

            // Every field is optional; a missing key keeps the cart's earlier value, which is
            // still written to its label below.
            if (result.has("tax")) {
                order.cartData.tax = result.getDouble("tax");
            }

            if (result.has("total")) {
                // The total arrives as HTML text, and fromHtml turns it into plain text, for
                // example decoding entities, before it is stored.
                order.cartData.total = Html.fromHtml(result.getString("total")).toString();
            }

            if (result.has("price")) {
                order.cartData.price = result.getString("price");
            }

            if (result.has("discount")) {
                order.cartData.discount = result.getDouble("discount");
            }

            order.taxAmountLabel.setText(String.valueOf(order.cartData.tax));
            order.totalAmountLabel.setText(order.cartData.total);
            order.amountLabel.setText(order.cartData.price);
            order.discountAmountLabel.setText(String.valueOf(order.cartData.discount));
            // The label reads as the discount string followed by the coupon code in parentheses.
            order.discountLabel.setText(order.getResources().getString(R.string.discount) + "(" + order.couponCode + ")");

            if (order.isSubscription) {
                // The discount value is passed as the format argument of the coupon_disclaimer
                // string.
                order.disclaimerLabel.setText(
                        order.getResources().getString(R.string.coupon_disclaimer, order.cartData.discount));
                order.disclaimerLabel.setVisibility(View.VISIBLE);
            }

            order.discountLabel.setVisibility(View.VISIBLE);
            order.discountAmountLabel.setVisibility(View.VISIBLE);
            order.couponInput.setVisibility(View.GONE);
            order.couponButton.setVisibility(View.GONE);

            String message = "";

            if (result.has("message")) {
                message = Html.fromHtml(result.getString("message")).toString();
            }

            // A message key that is missing, or whose text is empty after HTML stripping, leads to
            // the default coupon_code_applied text instead.
            if (message.length() > 0) {
                AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                alert.setActivity(order.activity);
                alert.setBackgroundColor(order.getResources().getColor(R.color.colorPrimary_80));
                alert.textResId = 0;
                alert.text = message;
                alert.duration = 0;
                alert.build().show();
            } else {
                AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                alert.setActivity(order.activity);
                alert.setBackgroundColor(order.getResources().getColor(R.color.colorPrimary_80));
                alert.setText(order.getResources().getString(R.string.coupon_code_applied));
                alert.duration = 0;
                alert.build().show();
            }
        } catch (Throwable th) {
            // The unchecked cast in sneakyThrow is not checked at runtime, so the original
            // throwable propagates unchanged; writing throw here only satisfies the compiler.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked JSON errors without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
