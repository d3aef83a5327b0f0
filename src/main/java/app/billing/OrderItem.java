/*
 * Turns one order JSON object into display strings. When a payment link exists, the payment method
 * is replaced with a localized pay label. When a zero-euro total comes with a different method, it
 * is replaced with a coupon label.
 */
package app.billing;

import android.content.Context;
import android.text.Html;

import app.account.AppUtils;

import lorsadex.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem {
    public String orderId;
    public String total;
    public String date;
    public String status;
    public String payUrl;
    public String product;
    public int variationId;
    public String paymentMethod;

    /**
     * getString and getInt throw JSONException when their key is missing, so every key read here
     * must be present.
     */
    public OrderItem(Context context, JSONObject orderObject) throws JSONException{


            orderId = orderObject.getString("order_id");
            // Html.fromHtml decodes entities and drops tags, so an HTML-formatted amount becomes
            // plain text such as "0.00€", the form the coupon check compares against.
            total = Html.fromHtml(orderObject.getString("total")).toString();
            date = orderObject.getString("date");
            status = orderObject.getString("status");
            payUrl = orderObject.getString("pay_url");
            product = orderObject.getString("product");
            variationId = orderObject.getInt("variation_id");
            paymentMethod = orderObject.getString("payment_method");


            // The link counts as absent only when pay_url reads back as the text "null".
            if(!payUrl.equals("null")) {
                paymentMethod = context.getResources().getString(R.string.click_to_pay);
            } else{
                // The total must match exactly: "0.00€" with another method becomes the coupon
                // label, while "0.00 €" with a space keeps the original method.
                if(total.equals("0.00\u20ac") && !paymentMethod.equals("PayPal")){
                    paymentMethod = context.getResources().getString(R.string.coupon);
                }
            }

            // meta is read only for variations. With two or more entries whose values are "A" and
            // "B", product becomes "A | B"; fewer entries leave the product name as sent.
            if(variationId != 0) {
                JSONArray metas = orderObject.getJSONArray("meta");
                //Backward compatibility with the old version that doesn't implement metas
                if (metas.length()>1){
                    JSONObject format = metas.getJSONObject(0);
                    JSONObject type = metas.getJSONObject(1);
                    product = format.getString("value") + " | " + type.getString("value");
                    AppUtils.logDebug("WC_Order","Old version for product: "+product);

                }

            }
    }
}
