/*
 * Builds the app's price list from the server's user data. It caches the "prices" object in the
 * "user_data" preferences so that a later call without prices can rebuild from the cache.
 * loadPrices parses the "subscription" and "master" groups into one product map. It then writes
 * each plan's monthly display price and each master format's display text, which depends on the
 * subscription and single-master credits read from userData. isFree and the named getters read
 * that map afterwards.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import app.account.AppUtils;


import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;

public class ProductCatalog {

    /**
     * Subscription and master products share one map keyed by their JSON keys. A key found in both
     * groups ends up holding the master entry, because masters are loaded second.
     */
    public Map<String, Product> products = new HashMap<>();
    public JSONObject prices;
    public JSONObject userData;
    public Context context;
    public UserSubscription subscriptionStatus;
    public SingleMasterStore singleMasterStatus;
    /**
     * Stays EUR until loadPrices reads the currency from the prices object.
     */
    public String currency = "EUR";
    public NumberFormat priceFormat;
    public SharedPreferences preferences;

    /**
     * When userData lacks prices the cache is used, but loadPrices still reads user_subscription
     * and single_master from userData, so status and prices can come from different sources. With
     * no cache, the stored default "" is not valid JSON, and the resulting JSONException is
     * rethrown.
     */
    public ProductCatalog(JSONObject userData, Context context) throws JSONException {
        try {
            this.context = context;
            this.preferences = context.getSharedPreferences("user_data",Context.MODE_PRIVATE);
            this.userData = userData;
            if (userData != null && userData.has("prices")) {
                this.prices = userData.getJSONObject("prices");
                loadPrices(this.prices);
                saveProducts(this.prices);
            } else if (preferences != null){
                this.loadPrices(new JSONObject(preferences.getString("products","")));
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /*
    *Saves the prices-object to SharedPreferences
     */
    public void saveProducts(JSONObject prices) {
        // apply queues an asynchronous write, and the commit that follows writes synchronously on
        // the calling thread.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("products",prices.toString());
        editor.apply();
        editor.commit();
    }

    /*
    *Checks if the master product of the given format is shown as free or included
     */
    public boolean isFree(String product){
        // Example: isFree("wav") checks "master-wav". The result is true for the free text and for
        // any text containing the included label, such as "2 included". The product must exist,
        // because displayPrice is read without a null check.
        Product pro = this.getProduct("master-"+product);
        return pro.displayPrice.contains(this.context.getResources().getString(R.string.free)) || pro.displayPrice.contains(this.context.getResources().getString(R.string.included));
    }

    public void loadPrices(JSONObject prices){
        try {

            // A prices object without "currency" throws here, before any product is loaded.
            this.currency = prices.getString("currency");

            // Combines the device locale's symbol placement and separators with the server's
            // currency, e.g. 9.99 EUR under a US locale prints as €9.99. With zero minimum
            // fraction digits, 9.0 prints as €9. A code unknown to Currency throws
            // IllegalArgumentException, which is not caught here.
            priceFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
            priceFormat.setCurrency(Currency.getInstance(prices.getString("currency")));
            priceFormat.setMaximumFractionDigits(2);
            priceFormat.setMinimumFractionDigits(0);
            priceFormat.setMaximumIntegerDigits(3);

            JSONObject userSubscription = null, singleMaster = null;
            // Either object may be absent; UserSubscription and SingleMasterStore are then built
            // from null.
            if (this.userData != null && this.userData.has("user_subscription")) {
                userSubscription = this.userData.getJSONObject("user_subscription");
                AppUtils.logDebug("GetProducts", "User_Subscription is not null");

            } else {
                AppUtils.logDebug("GetProducts", "User_Subscription is null");
            }
            if (this.userData != null && this.userData.has("single_master")) {
                singleMaster = this.userData.getJSONObject("single_master");
                Crashlytics.log("SingleMaster JSON is not null");
            }

            subscriptionStatus = new UserSubscription(userSubscription, context);
            singleMasterStatus = new SingleMasterStore(singleMaster,context);

            // Both groups are required, and each product entry must be a JSON object. Keys not
            // looked up below are kept in the map but get no display price here.
            JSONObject subscriptions = prices.getJSONObject("subscription");
            JSONObject masters = prices.getJSONObject("master");

            Iterator<String> stringIterator = subscriptions.keys();
            while(stringIterator.hasNext()){
                String key = stringIterator.next();
                JSONObject jsonProduct = subscriptions.getJSONObject(key);
                products.put(key,new Product(this.context,jsonProduct));
            }

            Iterator<String> sIterator = masters.keys();
            while (sIterator.hasNext()){
                String key = sIterator.next();
                JSONObject jsonProduct = masters.getJSONObject(key);
                products.put(key,new Product(this.context,jsonProduct));
            }

            // All eight plan keys must be present, because each getter result is dereferenced. A
            // missing one throws NullPointerException, which the JSONException handler does not
            // catch. The price text is parsed with Double.parseDouble and labelled with the
            // localized month word in lower case.
            this.getBasicAccountMonth().displayPrice = this.priceFormat.format(Double.parseDouble(this.getBasicAccountMonth().price))+" / "+this.context.getResources().getString(R.string.month).toLowerCase();
            this.getProAccountMonth().displayPrice = this.priceFormat.format(Double.parseDouble(this.getProAccountMonth().price))+" / "+this.context.getResources().getString(R.string.month).toLowerCase();
            this.getUnlimitedAccountMonth().displayPrice = this.priceFormat.format(Double.parseDouble(this.getUnlimitedAccountMonth().price))+" / "+this.context.getResources().getString(R.string.month).toLowerCase();
            this.getStudioAccountMonth().displayPrice = this.priceFormat.format(Double.parseDouble(this.getStudioAccountMonth().price))+" / "+this.context.getResources().getString(R.string.month).toLowerCase();

            // Yearly plans are shown per month: a yearly price of 119.88 becomes 9.99, e.g. "€9.99
            // / month".
            this.getBasicAccountYear().displayPrice = this.priceFormat.format(Double.parseDouble(this.getBasicAccountYear().price)/12)+" / "+this.context.getResources().getString(R.string.month).toLowerCase();
            this.getProAccountYear().displayPrice = this.priceFormat.format(Double.parseDouble(this.getProAccountYear().price)/12)+" / "+this.context.getResources().getString(R.string.month).toLowerCase();
            this.getUnlimitedAccountYear().displayPrice = this.priceFormat.format(Double.parseDouble(this.getUnlimitedAccountYear().price)/12)+" / "+this.context.getResources().getString(R.string.month).toLowerCase();
            this.getStudioAccountYear().displayPrice = this.priceFormat.format(Double.parseDouble(this.getStudioAccountYear().price)/12)+" / "+this.context.getResources().getString(R.string.month).toLowerCase();

            //check m4a masters status
            if (!subscriptionStatus.hasSubscription && this.singleMasterStatus.getM4a() <= 0){
                // Without a subscription and without m4a credits, freeMaster shows the free text;
                // otherwise the list price is shown.
                if (subscriptionStatus.freeMaster){
                    this.getMasterM4a().displayPrice  = this.context.getResources().getString(R.string.free);
                } else {
                    this.getMasterM4a().displayPrice  = this.priceFormat.format(Double.parseDouble(this.getMasterM4a().price));
                }
            } else if (this.singleMasterStatus.getM4a() > 0 && !this.subscriptionStatus.hasSubscription) {
                // Credits count only without a subscription, e.g. 3 credits give "3 included". Any
                // subscription shows the plain included text.
                this.getMasterM4a().displayPrice  = this.singleMasterStatus.getM4a() + " " + this.context.getResources().getString(R.string.included);
            } else {
                this.getMasterM4a().displayPrice  = this.context.getResources().getString(R.string.included);
            }

            // The same three cases as m4a, using the mp3 credits and price.
            if (!subscriptionStatus.hasSubscription && this.singleMasterStatus.getMp3() <= 0){
                if (subscriptionStatus.freeMaster){
                    this.getMasterMp3().displayPrice  = this.context.getResources().getString(R.string.free);
                } else {
                    this.getMasterMp3().displayPrice  = this.priceFormat.format(Double.parseDouble(this.getMasterMp3().price));
                }
            } else if (this.singleMasterStatus.getMp3() > 0 && !this.subscriptionStatus.hasSubscription) {
                this.getMasterMp3().displayPrice  = this.singleMasterStatus.getMp3() + " " + this.context.getResources().getString(R.string.included);
            } else {
                this.getMasterMp3().displayPrice  = this.context.getResources().getString(R.string.included);
            }

            // Branch order decides the wav text. First comes a pro subscription with masters left,
            // then single-master wav credits, then a pro subscription without masters at half
            // price. Next is the full price for any type other than unlimited or studio, and those
            // two show included. type must be non-null, and masterCounts must hold a "wav" entry
            // for the unboxing in the second check.
            if (this.subscriptionStatus.type.equals("pro") && this.subscriptionStatus.mastersLeft) {
                this.getMasterWav().displayPrice = this.subscriptionStatus.wavMasters+" "+this.context.getResources().getString(R.string.included);

            } else if (this.singleMasterStatus.masterCounts.get("wav") > 0){
               this.getMasterWav().displayPrice = this.singleMasterStatus.masterCounts.get("wav")+" "+this.context.getResources().getString(R.string.included);

            } else if (this.subscriptionStatus.type.equals("pro") && !this.subscriptionStatus.mastersLeft) {
                // Narrows the format to one fraction digit for the half price, e.g. 14.99 / 2 =
                // 7.495 prints as €7.5. The setting stays on priceFormat, so later formatting in
                // this call, including the hd price, also uses one digit.
                priceFormat.setMaximumFractionDigits(1);
                this.getMasterWav().displayPrice  = this.priceFormat.format(Double.parseDouble(this.getMasterWav().price)/2);

            } else if (!this.subscriptionStatus.type.equals("unlimited") && !this.subscriptionStatus.type.equals("studio")){
                this.getMasterWav().displayPrice  = this.priceFormat.format(Double.parseDouble(this.getMasterWav().price));

            }else this.getMasterWav().displayPrice = this.context.getResources().getString(R.string.included);

            // The same order as for wav; the pro case with masters left shows the wavMasters
            // count, and masterCounts must also hold an "hd" entry.
            if (this.subscriptionStatus.type.equals("pro") && this.subscriptionStatus.mastersLeft) {
                this.getMasterHd().displayPrice = this.subscriptionStatus.wavMasters+" "+this.context.getResources().getString(R.string.included);

            } else if (this.singleMasterStatus.masterCounts.get("hd") > 0){
                this.getMasterHd().displayPrice = this.singleMasterStatus.masterCounts.get("hd")+" "+this.context.getResources().getString(R.string.included);

            } else if (this.subscriptionStatus.type.equals("pro") && !this.subscriptionStatus.mastersLeft) {
                priceFormat.setMaximumFractionDigits(1);
                this.getMasterHd().displayPrice  = this.priceFormat.format(Double.parseDouble(this.getMasterHd().price)/2);

            } else if (!this.subscriptionStatus.type.equals("unlimited") && !this.subscriptionStatus.type.equals("studio")){
                this.getMasterHd().displayPrice  = this.priceFormat.format(Double.parseDouble(this.getMasterHd().price));

            }else this.getMasterHd().displayPrice = this.context.getResources().getString(R.string.included);

        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public Product getProduct(String propertyName){
        // Returns null for a key that was not loaded; the getters below are fixed keys into this
        // map.
        return this.products.get(propertyName);
    }

    public Product getMasterHd() {
        return this.getProduct("master-hd");
    }

    public Product getMasterM4a() {
        return this.getProduct("master-m4a");
    }

    public Product getMasterMp3() {
        return this.getProduct("master-mp3");
    }

    public Product getMasterWav() {
        return this.getProduct("master-wav");
    }

    public Product getBasicAccountMonth() {
        return this.getProduct("basic-account-month");
    }

    public Product getBasicAccountYear() {
        return this.getProduct("basic-account-year");
    }

    public Product getProAccountMonth() {
        return this.getProduct("pro-account-month");
    }

    public Product getProAccountYear() {
        return this.getProduct("pro-account-year");
    }

    public Product getUnlimitedAccountMonth() {
        return this.getProduct("unlimited-account-month");
    }

    public Product getUnlimitedAccountYear() {
        return this.getProduct("unlimited-account-year");
    }

    public Product getStudioAccountMonth() {
        return this.getProduct("studio-account-month");
    }

    public Product getStudioAccountYear() {
        return this.getProduct("studio-account-year");
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets a JSONException escape loadPrices unchanged even though loadPrices
        // declares no throws clause; the constructor passes it on in the same way.
        throw (T) thrown;
    }
}
