/*
 * Builds a Product in one step from a "totals" JSON object and leaves the result as plain public
 * fields. A missing required key or a bad value aborts construction with the original exception,
 * so a caller never gets a half-filled object. When a currency code is present, the displayed
 * price is produced locally from the raw price instead of taken from the server.
 */
package app.billing;

import android.content.Context;
import android.text.Html;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lorsadex.app.R;

import org.json.JSONObject;

/**
 * Price details parsed from a "totals" object. Text fields keep the server values with HTML
 * entities decoded.
 */
public class Product{
    /**
     * The raw server string, parsed as a number only when a currency code is present.
     */
    public String price;
    public String total;
    public double tax;
    public String displayPrice;
    public NumberFormat currencyFormat;
    public Context context;

    /**
     * Stays 0 when the answer has no "variation_id".
     */
    public int variationId;
    /**
     * The only possible keys are "type", "renewal-period" and "format"; a source key that is
     * absent leaves no entry.
     */
    public Map<String,String> attributes = new HashMap<String,String>();

    public Product(Context context, JSONObject totals){
        try{

            this.context = context;

            // price, price_with_currency, tax and total are all required; getString and getDouble
            // throw when any of them is missing.
            this.price = totals.getString("price");
            this.displayPrice = Html.fromHtml(totals.getString("price_with_currency")).toString();
            this.tax = totals.getDouble("tax");
            this.total = Html.fromHtml(totals.getString("total")).toString();

            // With a currency code, displayPrice is rebuilt locally from price, followed by "
            // / " and the lowercased month string. With fraction digits limited to 0..2, price
            // "9.5" in EUR under a US locale formats as "€9.5". An unknown currency code or a
            // non-numeric price throws.
            if(totals.has("currency")){
                currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
                currencyFormat.setCurrency(Currency.getInstance(totals.getString("currency")));
                currencyFormat.setMaximumFractionDigits(2);
                currencyFormat.setMinimumFractionDigits(0);

                displayPrice = currencyFormat.format(Double.parseDouble(price))+" / "+this.context.getResources().getString(R.string.month).toLowerCase();
            }

            if(totals.has("variation_id"))
                variationId = totals.getInt("variation_id");


            // "attributes" is required. Only three keys are copied, renamed to "type",
            // "renewal-period" and a lowercased "format".
            JSONObject attributes = totals.getJSONObject("attributes");

            if (attributes.has("pa_subscription-type")){
                this.attributes.put("type",attributes.getString("pa_subscription-type"));
            }

            if (attributes.has("pa_renewal-period"))
                this.attributes.put("renewal-period",attributes.getString("pa_renewal-period"));

            if (attributes.has("format")){
                // Lowercased here, so "WAV" is stored as "wav".
                this.attributes.put("format",attributes.getString("format").toLowerCase());
            }
        }catch(Throwable ex){
            // Rethrows with the original type, so a JSONException reaches callers unchecked.
            throw sneakyThrow(ex);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        // T is inferred as RuntimeException at the call site, so a checked exception escapes
        // without a throws clause. The method always throws, and its return type only lets callers
        // write throw sneakyThrow(ex).
        throw (T) ex;
    }
}
