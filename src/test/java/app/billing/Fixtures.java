/*
 * Builds JSON in the shape the API sends for billing, so the model tests and catalog tests share
 * one set of prices, addresses and subscriptions. item is the building block that prices() and
 * subscription() nest. userData wraps a subscription together with the full price list and the
 * per-format credit counts the catalog reads.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON shaped as the API sends it, for the billing rule tests. */
final class Fixtures {
    /**
     * Holds only static builders and is never instantiated.
     */
    private Fixtures() {
    }

    /**
     * attributes are key/value pairs read two at a time, so an odd count throws
     * ArrayIndexOutOfBoundsException. The display and total strings append the &euro; entity to
     * the raw price, and every item gets variation id 2151.
     */
    static JSONObject item(String price, String... attributes) throws JSONException {
        JSONObject attrs = new JSONObject();
        for (int i = 0; i < attributes.length; i += 2) {
            attrs.put(attributes[i], attributes[i + 1]);
        }
        return new JSONObject().put("price", price).put("price_with_currency", price + "&euro;")
                .put("tax", 0.0).put("total", price + "&euro;").put("variation_id", 2151)
                .put("attributes", attrs);
    }

    /** The EUR price list: four plans by month and year, four master formats. */
    static JSONObject prices() throws JSONException {
        // Each row is name, monthly price, yearly price. The keys become pro-account-month,
        // pro-account-year and so on, each tagged with its plan type.
        String[][] plans = {{"basic", "4.99", "49.90"}, {"pro", "9.99", "99.90"},
                {"unlimited", "19.99", "199.90"}, {"studio", "39.99", "399.90"}};
        JSONObject subscription = new JSONObject();
        for (String[] plan : plans) {
            subscription.put(plan[0] + "-account-month", item(plan[1], "pa_subscription-type", plan[0]));
            subscription.put(plan[0] + "-account-year", item(plan[2], "pa_subscription-type", plan[0]));
        }
        // Format attributes are upper case here, and the catalog test expects them back in lower
        // case.
        JSONObject master = new JSONObject().put("master-m4a", item("2.99", "format", "M4A"))
                .put("master-mp3", item("2.99", "format", "MP3")).put("master-wav", item("6.99", "format", "WAV"))
                .put("master-hd", item("9.99", "format", "HD"));
        return new JSONObject().put("currency", "EUR").put("subscription", subscription).put("master", master);
    }

    static JSONObject billing() throws JSONException {
        // Keys carry the billing_ prefix. The state is left empty so the edit test can set one.
        return new JSONObject().put("billing_first_name", "Ann").put("billing_last_name", "Lee")
                .put("billing_city", "Lyon").put("billing_state", "").put("billing_address_1", "1 Rue")
                .put("billing_country", "FR").put("billing_postcode", "69001");
    }

    /** A user_subscription: "free" has no plan; any other type an active monthly plan. */
    static JSONObject subscription(String type, boolean freeMaster, boolean mastersLeft, int wavMasters)
            throws JSONException {
        // Any type other than "free" counts as a plan.
        boolean plan = !type.equals("free");
        JSONObject s = new JSONObject().put("has_subscription", plan).put("type", type)
                .put("free_master", freeMaster).put("has_on_hold", false).put("share_agreement", true)
                .put("promotion", "Try it");
        // A free subscription stops here, so it has no totals, status, credits or address. The
        // model test expects no price info for it.
        if (!plan) {
            return s;
        }
        // The sku always names a monthly plan of the given type. The totals hold 9.99 whatever the
        // type, with the type and renewal period as attributes.
        return s.put("mastersleft", mastersLeft).put("wavmasters", wavMasters).put("status", "active")
                .put("period", "month").put("payment_method", "Online payment")
                .put("manage_url", "https://localhost:18443/my-account/view-subscription/3001/")
                .put("message", "").put("action", "").put("order_status", "completed").put("order_id", 1001)
                .put("needs_payment", false).put("subscription_id", 3001).put("sku", type + "-account-month")
                .put("billing_address", billing()).put("currency", "EUR")
                .put("start_date", "2024-05-01 10:00:00").put("next_payment_date", "2024-06-01 10:00:00")
                .put("last_payment_date", "2024-05-01 10:00:00").put("end_date", "")
                .put("totals", item("9.99", "pa_subscription-type", type, "pa_renewal-period", "month"));
    }

    static JSONObject userData(JSONObject subscription, int m4a, int mp3, int wav, int hd) throws JSONException {
        // Counts of single masters already bought, per format. The catalog shows these as
        // included.
        JSONObject single = new JSONObject().put("m4a", m4a).put("mp3", mp3).put("wav", wav).put("hd", hd);
        // The price list is always the EUR one from prices(), whatever the subscription.
        return new JSONObject().put("prices", prices()).put("user_subscription", subscription)
                .put("single_master", single);
    }
}
