/*
 * Checks the billing models that turn API JSON into fields. Several models are built twice: once
 * from JSON, which stores it in preferences, and once with null, which must rebuild the same
 * values from what was stored. The other tests read JSON directly and pin the label and fallback
 * rules for address regions, currency lists, order rows and cart discounts. Inside a test the
 * order of constructions matters, because a null construction reads whatever the last JSON
 * construction left behind.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the billing models read the API's JSON and keep it in their preferences. */
@RunWith(RobolectricTestRunner.class)
public class BillingModelsTest {
    /**
     * Robolectric's application, whose shared preferences the models write to and read back from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userSubscriptionComesBackFromItsPreferences() throws Exception {
        // The promotion shows on the object built from JSON. Building it also stores the
        // subscription that the null read below depends on.
        UserSubscription read = new UserSubscription(Fixtures.subscription("pro", false, true, 2), context);
        assertTrue(read.hasPromotion);
        // With null JSON the model rebuilds itself from preferences. Every field checked below
        // comes from the fixture's "pro" plan, including the nested billing address and the totals
        // item, which becomes the price info.
        UserSubscription kept = new UserSubscription(null, context);
        assertTrue(kept.hasSubscription);
        assertEquals("pro", kept.type);
        assertEquals("active", kept.status);
        assertEquals("month", kept.period);
        assertEquals(1001, kept.orderId);
        assertTrue(kept.mastersLeft);
        assertEquals(2, kept.wavMasters);
        assertEquals("pro-account-month", kept.sku);
        assertEquals("2024-06-01 10:00:00", kept.nextPaymentDate);
        assertEquals("Lyon", kept.billingAddress.city);
        assertEquals("9.99€", kept.priceInfo.displayPrice);
        // The fixture's attribute key is pa_renewal-period, so the price info is expected to hold
        // it without the pa_ prefix.
        assertEquals("month", kept.priceInfo.attributes.get("renewal-period"));
        // Unlike the other fields, the promotion is not expected back from preferences, so it
        // reads false here.
        assertFalse(kept.hasPromotion);

        // Storing a free subscription must replace the stored plan. The free fixture sends no
        // totals, so the price info read back is null instead of the earlier pro values.
        new UserSubscription(Fixtures.subscription("free", true, false, 0), context);
        UserSubscription free = new UserSubscription(null, context);
        assertFalse(free.hasSubscription);
        assertTrue(free.freeMaster);
        assertNull(free.priceInfo);
    }

    @Test
    public void customerAddressComesBackFromItsPreferencesAndPostsTheEditShape() throws Exception {
        // The constructor takes the whole response, billing_address plus currency, and stores it.
        // The address keys carry the billing_ prefix.
        new CustomerAddress(new JSONObject().put("billing_address", Fixtures.billing()).put("currency", "GBP"), context);
        CustomerAddress kept = new CustomerAddress(null, context);
        assertEquals("Ann", kept.firstName);
        assertEquals("1 Rue", kept.address1);
        assertEquals("FR", kept.country);
        assertEquals("69001", kept.postCode);
        assertEquals("GBP", kept.currency);

        // The fixture's state is empty, so the edit shape can only carry the value set here.
        kept.setState("QC");
        // toJson gives the shape posted when editing: plain keys such as last_name and postcode in
        // place of the billing_ ones, an empty shipping_address, and the currency beside them.
        JSONObject body = kept.toJson();
        JSONObject billing = body.getJSONObject("billing_address");
        assertEquals("QC", billing.getString("state"));
        assertEquals("Lee", billing.getString("last_name"));
        assertEquals("69001", billing.getString("postcode"));
        assertEquals("", body.getString("shipping_address"));
        assertEquals("GBP", body.getString("currency"));
    }

    /**
     * Countries and their states, keyed by code. Only US and CA have states, so a country without
     * an entry can be tested. The expected lists follow the order in which the keys are put.
     */
    private static JSONObject regions() throws JSONException {
        return new JSONObject()
                .put("countries", new JSONObject().put("US", "United States (US)").put("CA", "Canada").put("GB", "United Kingdom (UK)"))
                .put("states", new JSONObject()
                        .put("US", new JSONObject().put("NY", "New York").put("TX", "Texas"))
                        .put("CA", new JSONObject().put("ON", "Ontario").put("QC", "Quebec")));
    }

    @Test
    public void addressRegionsChooseTheCountryAndItsState() throws Exception {
        // Codes go in and display names come out. stateKeys maps a shown name back to its code for
        // saving.
        AddressRegions canada = new AddressRegions(context, regions(), "CA", "QC");
        assertEquals("Canada", canada.selectedCountry);
        assertTrue(canada.hasStates);
        assertEquals("Quebec", canada.selectedState);
        assertEquals(Arrays.asList("Ontario", "Quebec"), canada.stateValues);
        assertEquals("QC", canada.stateKeys.get("Quebec"));
        assertEquals("GB", canada.getCountryCode("United Kingdom (UK)"));

        // GB has no states entry, so switching to it must clear the state list.
        canada.selectCountry("GB");
        assertFalse(canada.hasStates);
        assertTrue(canada.stateValues.isEmpty());

        // With empty codes the first country is chosen. The state list then starts with the
        // select_state placeholder, which is also the selected state.
        AddressRegions none = new AddressRegions(context, regions(), "", "");
        assertEquals("United States (US)", none.selectedCountry);
        String placeholder = context.getString(R.string.select_state);
        assertEquals(placeholder, none.selectedState);
        assertEquals(Arrays.asList(placeholder, "New York", "Texas"), none.stateValues);
    }

    @Test
    public void localizedStringsSelectTheDefaultAndMapTextsBack() throws Exception {
        // A code-to-label map. The model keeps the labels in key order and maps each one back to
        // its code.
        JSONObject currencies = new JSONObject().put("EUR", "Euro (€)").put("CAD", "Canadian dollar ($)");
        LocalizedStrings strings = new LocalizedStrings(currencies, "CAD");
        assertEquals("Canadian dollar ($)", strings.selectedValue);
        assertEquals(Arrays.asList("Euro (€)", "Canadian dollar ($)"), strings.values);
        assertEquals("EUR", strings.keysByValue.get("Euro (€)"));
        // A default key that is not in the map is expected to raise JSONException rather than
        // leave no selection.
        try {
            new LocalizedStrings(currencies, "USD");
            throw new AssertionError("a currency that is not offered is refused");
        } catch (JSONException expected) {
            // the customer's currency must be one of those offered
        }
    }

    /**
     * Builds one order row. payUrl may be JSONObject.NULL and variation may be 0, which reaches
     * the coupon and plain product cases. The two meta values are what the product label joins.
     */
    private static JSONObject order(String total, Object payUrl, int variation) throws JSONException {
        return new JSONObject().put("order_id", "1001").put("total", total).put("date", "2024-05-01")
                .put("status", "pending").put("pay_url", payUrl).put("product", "Subscription")
                .put("variation_id", variation).put("payment_method", "Online payment")
                .put("meta", new org.json.JSONArray().put(new JSONObject().put("value", "Pro"))
                        .put(new JSONObject().put("value", "Month")));
    }

    @Test
    public void orderItemLabelsItsPaymentAndProduct() throws Exception {
        // A pay_url turns the payment cell into the click_to_pay text. The meta values join as
        // "Pro | Month", and the &euro; entity in the total is shown as €.
        OrderItem unpaid = new OrderItem(context, order("9.99&euro;", "https://localhost:18443/pay", 2173));
        assertEquals(context.getString(R.string.click_to_pay), unpaid.paymentMethod);
        assertEquals("Pro | Month", unpaid.product);
        assertEquals("9.99€", unpaid.total);

        // No pay_url, a zero total and variation 0 give the coupon label, and the product falls
        // back to the plain product field.
        OrderItem coupon = new OrderItem(context, order("0.00&euro;", JSONObject.NULL, 0));
        assertEquals(context.getString(R.string.coupon), coupon.paymentMethod);
        assertEquals("Subscription", coupon.product);

        // No pay_url with a nonzero total keeps the server's payment_method text.
        OrderItem paid = new OrderItem(context, order("$10.99", JSONObject.NULL, 2173));
        assertEquals("Online payment", paid.paymentMethod);
    }

    @Test
    public void discountInfoReadsTheCouponAndTaxRate() throws Exception {
        // The item fixture sets the price to 17.99, and its display price is overwritten here.
        // Discount and tax_rates are added only to this cart.
        JSONObject cart = Fixtures.item("17.99").put("price_with_currency", "19.99&euro;")
                .put("discount", 2.0).put("tax_rates", new JSONObject().put("rate", 19.0).put("label", "MwSt."));
        DiscountInfo info = new DiscountInfo(context, cart);
        assertEquals("17.99", info.price);
        assertEquals("19.99€", info.displayPrice);
        assertEquals(2.0, info.discount, 0);
        assertEquals(19.0, info.taxRate, 0);
        assertEquals("MwSt.", info.taxLabel);

        // Without discount or tax_rates, the discount reads 0 and the tax label is null.
        DiscountInfo plain = new DiscountInfo(context, Fixtures.item("19.99"));
        assertEquals(0.0, plain.discount, 0);
        assertNull(plain.taxLabel);
    }
}
