/*
 * Handles the account JSON from a GET request. Once ResponseValidator accepts it, the handler
 * copies the non-empty identity fields, bearer token and update flag into the private "user_data"
 * preferences, and builds a ProductCatalog when prices are present. It then passes the same data
 * to MyAccount.updateSubscription. Every preference change goes through one editor and is applied
 * in a single call before the subscription update runs.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;

import app.billing.GetJsonTask;
import app.billing.ProductCatalog;

import lorsadex.app.MyAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountUpdateHandler implements GetJsonTask.ResultCallback {

    public final MyAccount account;

    public AccountUpdateHandler(MyAccount instance) {
        this.account = instance;
    }

    @Override
    public void onResult(JSONObject data) throws JSONException {
        // An invalid response returns here, so no preference is written and updateSubscription is
        // not called.
        if(!ResponseValidator.isValidResponse(data, account.context, account.activity))
            return;

        Context context = account.context;
        SharedPreferences userSettings = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor dataEdit = userSettings.edit();

        if(data.has("user_id")) {
            String user_id = data.getString("user_id");
            if (user_id.length() > 0) {
                dataEdit.putString("user_id", user_id);
            }
        }

        if (data.has("user_nicename")) {
            String nicename = data.getString("user_nicename");
            if (nicename.length() > 0) {
                dataEdit.putString("username", nicename);
            }
        }

        // This block runs after the user_nicename one and writes the same "username" key, so when
        // both are non-empty the username value wins; for example user_nicename "a" and username
        // "b" store "b".
        if (data.has("username")) {
            String username = data.getString("username");
            if (username.length() > 0) {
                dataEdit.putString("username", username);
            }
        }

        if (data.has("user_email")) {
            String email = data.getString("user_email");
            if(email.length() > 0) {
                dataEdit.putString("email", email);
            }
        }

        // Same ordering as for username: a non-empty "email" replaces a non-empty "user_email" in
        // the stored "email" key.
        if (data.has("email")) {
            String email = data.getString("email");
            if(email.length() > 0) {
                dataEdit.putString("email", email);
            }
        }

        // The token is stored under the "bearer" key, not "token".
        if(data.has("token")) {
            String token = data.getString("token");
            if (token.length() > 0) {
                dataEdit.putString("bearer", token);
            }
        }

        // Store prices
        if(data.has("prices")) {
            new ProductCatalog(data, context);
        }

        // Store the update flag
        if(data.has("update")) {
            // getBoolean throws a JSONException when the value can't be read as a boolean, which
            // ends onResult before apply, so none of the edits above are saved.
            boolean update = data.getBoolean("update");
            dataEdit.putBoolean("update", update);
            AppUtils.logDebug(null, "Update is: " + update);
        }

        if(data.has("password")) {
            String password = data.getString("password");
            if(password.length() > 0) {
                dataEdit.remove("password");
            }
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reads of "user_data" made after this line, including any during updateSubscription, see
        // the new values.
        dataEdit.apply();

        account.updateSubscription(data, true);
    }
}
