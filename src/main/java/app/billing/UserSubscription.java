/*
 * Holds a user's subscription state, filled from a server JSON object or, when none is given, from
 * the "subscription" preferences. loadFromJson reads each field into both the object and a shared
 * editor, then applies once at the end. The restore path reads those keys back and stages them
 * again in the editor. Detail fields such as status, dates and totals are read only when the user
 * has a subscription or one on hold.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import app.account.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSubscription {

    public boolean hasSubscription;
    public String type;
    public boolean freeMaster;
    public boolean hasOnHold;
    public boolean shareAgreement;
    /**
     * Set only from a non-empty promotion in JSON and never saved. The restore path therefore
     * leaves it "" and hasPromotion false.
     */
    public String promotionText = "";
    public boolean hasPromotion = false;
    public boolean mastersLeft;
    public int wavMasters;

    public String status;
    public String period;
    public String paymentMethod;
    public String message;
    public CustomerAddress billingAddress;
    public String action;
    public int orderId;
    public boolean needsPayment;
    public String sku;
    public String startDate;
    public String lastPaymentDate;
    public String nextPaymentDate;

    public Product priceInfo;

    /**
     * Kept for building CustomerAddress and Product in both load paths.
     */
    public Context context;

    public SharedPreferences preferences;
    /**
     * Shared by both paths. loadFromJson applies its edits once at the end.
     */
    public SharedPreferences.Editor editor;

    public UserSubscription(JSONObject json, Context context) throws JSONException {

        try {
            this.preferences = context.getSharedPreferences("subscription", Context.MODE_PRIVATE);
            this.editor = preferences.edit();

            this.context = context;

            if(json != null) {
                AppUtils.logDebug("UserSubscription", "json is not null");
                this.loadFromJson(json);
            } else{
                if(preferences == null)
                    throw new JSONException("Error: JSON and sharedPreferences are NULL");


                hasSubscription = preferences.getBoolean("hasSubscription",false);
                // Defaults to "free" when nothing was saved, for example on a first launch without
                // server data.
                type = preferences.getString("type","free");
                editor.putString("type",type);
                freeMaster = preferences.getBoolean("freeMaster",false);
                editor.putBoolean("freeMaster",freeMaster);
                hasOnHold = preferences.getBoolean("hasOnHold", false);
                editor.putBoolean("hasOnHold",hasOnHold);
                shareAgreement = preferences.getBoolean("shareAgreement", false);
                editor.putBoolean("shareAgreement",shareAgreement);
                // Uses the same condition loadFromJson uses to save these keys. Otherwise the
                // fields keep Java defaults: null, 0 or false.
                if(this.hasSubscription || this.hasOnHold) {

                    mastersLeft = preferences.getBoolean("mastersLeft", false);
                    editor.putBoolean("mastersLeft",mastersLeft);
                    wavMasters = preferences.getInt("wavMasters",0);
                    editor.putInt("wavMasters",wavMasters);

                    status = preferences.getString("status","");
                    editor.putString("status",status);
                    period = preferences.getString("period","");
                    editor.putString("period",period);
                    paymentMethod = preferences.getString("paymentMethod", "paypal");
                    editor.putString("paymentMethod",paymentMethod);
                    // The manage URL is read and written back under its own key. message then
                    // takes the value stored under "message", defaulting to "".
                    message = preferences.getString("manageUrl","");
                    editor.putString("manageUrl",message);
                    message = preferences.getString("message","");
                    action = preferences.getString("action","");
                    editor.putString("action",action);

                    editor.putString("orderStatus",preferences.getString("orderStatus",""));

                    orderId = preferences.getInt("orderId",0);
                    editor.putInt("orderId",orderId);
                    needsPayment = preferences.getBoolean("needsPayment",false);
                    editor.putBoolean("needsPayment",needsPayment);

                    int subscriptionId = preferences.getInt("subscriptionId", 0); // UNUSED for the moment
                    editor.putInt("subscriptionId", subscriptionId);

                    sku = preferences.getString("sku","");
                    editor.putString("sku",sku);

                    startDate = preferences.getString("startDate","");
                    editor.putString("startDate",startDate);
                    lastPaymentDate = preferences.getString("lastPaymentDate","");
                    editor.putString("lastPaymentDate",lastPaymentDate);
                    nextPaymentDate = preferences.getString("nextPaymentDate","");
                    editor.putString("nextPaymentDate",nextPaymentDate);
                    String endDate = preferences.getString("setEndDate","");
                    editor.putString("endDate",endDate);

                    AppUtils.logDebug("UserSubscription; Sku: ",sku);

                    billingAddress = new CustomerAddress(null,this.context);

                    String totalsStr = preferences.getString("totals","");
                    // Needs totals saved by an earlier loadFromJson. With the "" default, the
                    // JSONObject constructor throws, and the catch below rethrows it.
                    JSONObject totalsObj = new JSONObject(totalsStr);
                    priceInfo = new Product(this.context, totalsObj);
                }
                AppUtils.logDebug("UserSubscription", "json is null");
            }

        }catch(Throwable ex){
            // sneakyThrow rethrows unchanged, so the declared JSONException and runtime exceptions
            // both leave as they were thrown.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Each persisted value is mirrored under a camelCase key; for example, "free_master" becomes
     * "freeMaster". A missing required key throws before apply, so none of this call's edits are
     * written by it.
     */
    public void loadFromJson(JSONObject json){
        try {

            hasSubscription = json.getBoolean("has_subscription");
            editor.putBoolean("hasSubscription",hasSubscription);
            type = json.getString("type");//subscription type
            editor.putString("type",type);
            freeMaster = json.getBoolean("free_master");
            editor.putBoolean("freeMaster",freeMaster);
            hasOnHold = json.getBoolean("has_on_hold");
            editor.putBoolean("hasOnHold",hasOnHold);
            shareAgreement = json.getBoolean("share_agreement");
            editor.putBoolean("shareAgreement",shareAgreement);
            // Optional: an absent or empty promotion keeps promotionText "" and hasPromotion
            // false.
            if (json.has("promotion")) {
                String promotion = json.getString("promotion");
                if (!promotion.isEmpty()) {
                    promotionText = promotion;
                    hasPromotion = true;

                }
            }

            if(this.hasSubscription || this.hasOnHold) {
                mastersLeft = json.getBoolean("mastersleft");
                editor.putBoolean("mastersLeft",mastersLeft);
                wavMasters = json.getInt("wavmasters");
                editor.putInt("wavMasters",wavMasters);
                status = json.getString("status");
                editor.putString("status",status);
                period = json.getString("period");
                editor.putString("period",period);
                paymentMethod = json.getString("payment_method");
                editor.putString("paymentMethod",paymentMethod);
                // The manage URL is only persisted. The field then holds the message with HTML
                // removed, which is not persisted.
                message = json.getString("manage_url");
                editor.putString("manageUrl",message);
                message = Html.fromHtml(json.getString("message")).toString();
                action = json.getString("action");
                editor.putString("action",action);
                String orderStatus = json.getString("order_status");
                editor.putString("orderStatus",orderStatus);
                orderId = json.getInt("order_id");
                editor.putInt("orderId",orderId);
                needsPayment = json.getBoolean("needs_payment");
                editor.putBoolean("needsPayment",needsPayment);
                int subscriptionId = json.getInt("subscription_id");
                editor.putInt("subscriptionId",subscriptionId);

                sku = json.getString("sku");
                editor.putString("sku",sku);

                billingAddress = new CustomerAddress(json,this.context);
                startDate = json.getString("start_date");
                editor.putString("startDate",startDate);
                nextPaymentDate = json.getString("next_payment_date");
                editor.putString("nextPaymentDate",nextPaymentDate);
                lastPaymentDate = json.getString("last_payment_date");
                editor.putString("lastPaymentDate",lastPaymentDate);
                String endDate = json.getString("end_date");
                editor.putString("endDate",endDate);

                // getJSONObject throws if totals is missing or is not an object.
                JSONObject totals = json.getJSONObject("totals");
                // Totals are stored as a string so the restore branch can rebuild Product from
                // them.
                editor.putString("totals",totals.toString());
                priceInfo = new Product(this.context, totals);
            }

            // One asynchronous apply commits every edit made in this call.
            editor.apply();

        }catch(Throwable ex){
            throw sneakyThrow(ex);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
