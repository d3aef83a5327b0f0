/*
 * Extends Product with an optional discount amount and an optional tax rate and label, all read
 * from the same JSON passed to the Product constructor.
 */
package app.billing;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountInfo extends Product {

    public double discount;
    public double taxRate;
    public String taxLabel;

    public DiscountInfo(Context context, JSONObject discountData) throws JSONException {
        super(context, discountData);

        // Absent keys leave discount and taxRate at 0.0 and taxLabel null. When "tax_rates" is
        // present it must hold both "rate" and "label", or a JSONException is thrown.
        if(discountData.has("discount")){
            this.discount = discountData.getDouble("discount");
        }
        if(discountData.has("tax_rates")){
            JSONObject taxJson = discountData.getJSONObject("tax_rates");
            this.taxRate = taxJson.getDouble("rate");
            this.taxLabel = taxJson.getString("label");
        }
    }
}
