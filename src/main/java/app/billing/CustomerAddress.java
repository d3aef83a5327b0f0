/*
 * Holds a customer's billing address and currency and turns them into a request body with toJson.
 * The values come from a server contact object or, when that is null, from the "customerAddress"
 * shared preferences. Every field is mirrored into one preferences editor kept for the object's
 * life. The JSON path applies that editor at once, while the preferences path and the setters only
 * stage changes until the editor is applied or committed.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import app.account.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerAddress {

    public SharedPreferences.Editor editor;
    public String country;
    public String firstName;
    public String lastName;
    public String address1;
    public String city;
    public String state;
    public String postCode;
    public JSONObject billingAddress;
    public String currency;
    public SharedPreferences preferences;

    /**
     * Parse errors are rethrown unchecked through rethrow, so callers can get a JSONException even
     * though the constructor declares none. A missing key under "billing_address", or a missing
     * "currency", fails the whole construction.
     */
    public CustomerAddress(JSONObject contactData, Context context){
        try {
            this.preferences = context.getSharedPreferences("customerAddress", Context.MODE_PRIVATE);
            this.editor = preferences.edit();

            if(contactData != null){
                // Preference keys differ from the server keys: billing_address_1 is stored as
                // "address" and billing_postcode as "postCode".
                JSONObject address = contactData.getJSONObject("billing_address");
                this.firstName = address.getString("billing_first_name");
                editor.putString("firstName",firstName);
                this.lastName = address.getString("billing_last_name");
                editor.putString("lastName", lastName);
                this.city = address.getString("billing_city");
                editor.putString("city", city);
                this.state = address.getString("billing_state");
                editor.putString("state",state);
                this.address1 = address.getString("billing_address_1");
                editor.putString("address",address1);
                this.country = address.getString("billing_country");
                editor.putString("country",country);
                this.postCode = address.getString("billing_postcode");
                editor.putString("postCode",postCode);
                this.currency = contactData.getString("currency");
                editor.putString("currency",currency);

                // Built with the short keys that toJson also uses, so the object is filled even
                // before toJson runs.
                this.billingAddress = new JSONObject();
                billingAddress.put("first_name",firstName);
                billingAddress.put("last_name",lastName);
                billingAddress.put("address_1",address1);
                billingAddress.put("city",city);
                billingAddress.put("state",state);
                billingAddress.put("country",country);
                billingAddress.put("postcode",postCode);

                editor.apply();
                AppUtils.logDebug("CUSTOMERADDRESS; COUNTRY",this.country);

            }else if(preferences != null){
                // Absent preferences default to "", so a customer who was never saved gets
                // all-empty fields. The values are put back into the editor unchanged, and nothing
                // in this branch applies it.
                this.firstName = preferences.getString("firstName","");
                editor.putString("firstName",firstName);
                this.lastName = preferences.getString("lastName","");
                editor.putString("lastName",lastName);
                this.city = preferences.getString("city","");
                editor.putString("city", city);
                this.state = preferences.getString("state","");
                editor.putString("state",state);
                this.address1 = preferences.getString("address","");
                editor.putString("address",address1);
                this.country = preferences.getString("country","");
                editor.putString("country",country);
                this.postCode = preferences.getString("postCode","");
                editor.putString("postCode",postCode);
                this.currency =preferences.getString("currency","");
                editor.putString("currency",currency);

            } else {
                // Reached only when both sources are null; the catch below passes it to rethrow,
                // which throws it unchecked.
                throw new JSONException("Error: JSON and sharedPreferences are NULL");
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Updates the field that toJson reads and stages the value on the shared editor. Storage
     * changes only when that editor is applied or committed.
     */
    public void setState(String state) {
        this.state = state;
        editor.putString("state",state);
    }

    /**
     * Same staging as setState, here for the currency that toJson sends.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
        editor.putString("currency",currency);
    }

    /**
     * Rewrites billingAddress from the current fields on every call, so values changed through
     * setState appear in the result, e.g.
     * {"billing_address":{"first_name":…,"postcode":…},"first_name":…,"last_name":…,"shipping_address":"","currency":…}.
     * shipping_address is always the empty string.
     */
    public JSONObject toJson() {
        JSONObject body = new JSONObject();
        try {
            if (billingAddress == null) {
                billingAddress = new JSONObject();
            }
            billingAddress.put("first_name",firstName);
            billingAddress.put("last_name",lastName);
            billingAddress.put("address_1",address1);
            billingAddress.put("city",city);
            billingAddress.put("state",state);
            billingAddress.put("country",country);
            billingAddress.put("postcode",postCode);

            body.put("billing_address",billingAddress);
            body.put("first_name",firstName);
            body.put("last_name",lastName);
            body.put("shipping_address","");
            body.put("currency",currency);

        }catch(JSONException e){
            throw rethrow(e);
        }

        return body;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception propagates unchanged at runtime.
        // Declaring a RuntimeException return type lets callers write throw rethrow(e), so the
        // compiler treats that path as ending.
        throw (T) thrown;
    }
}
