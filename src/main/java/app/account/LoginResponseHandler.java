/*
 * Handles the server's reply to a login post. If ResponseValidator accepts it, non-empty account
 * fields are copied into the private "user_data" preferences, any price data goes to
 * ProductCatalog, and the start screen is replaced by Main. Otherwise the start screen is replaced
 * by Login. Both branches fade and then finish the current activity, so Back does not return to
 * it.
 */
package app.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.billing.PostJsonTask;
import app.billing.ProductCatalog;

import lorsadex.app.Login;
import lorsadex.app.Main;
import lorsadex.app.R;
import lorsadex.app.StartActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponseHandler implements PostJsonTask.PostResultCallback {
    public final StartActivity activity;

    public LoginResponseHandler(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(JSONObject result) throws JSONException {
        // Any response the validator rejects takes the user back to Login, whatever the reason;
        // nothing is written to preferences in that case.
        if (ResponseValidator.isValidResponse(result, activity.context, activity.activity)) {
            Context context = activity.context;
            SharedPreferences preferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Empty strings are skipped, so a value already stored under that key is kept rather
            // than blanked.
            if (result.has("user_id")) {
                String userId = result.getString("user_id");
                if (userId.length() > 0) {
                    editor.putString("user_id", userId);
                }
            }

            if (result.has("user_nicename")) {
                String userNiceName = result.getString("user_nicename");
                if (userNiceName.length() > 0) {
                    editor.putString("username", userNiceName);
                }
            }

            // Written after "user_nicename" into the same "username" key, so when both fields are
            // present and non-empty, "username" wins.
            if (result.has("username")) {
                String username = result.getString("username");
                if (username.length() > 0) {
                    editor.putString("username", username);
                }
            }

            if (result.has("user_email")) {
                String email = result.getString("user_email");
                if (email.length() > 0) {
                    editor.putString("email", email);
                }
            }

            // Same order rule as the username pair: a non-empty "email" overrides "user_email" in
            // the stored "email" key.
            if (result.has("email")) {
                String email = result.getString("email");
                if (email.length() > 0) {
                    editor.putString("email", email);
                }
            }
            if (result.has("token")) {
                String token = result.getString("token");
                if (token.length() > 0) {
                    // The login token is kept under the preference key "bearer", not "token".
                    editor.putString("bearer", token);
                }
            }

            if (result.has("prices")) {
                // The catalog is built from the whole response and the instance is not kept here.
                new ProductCatalog(result, context);
            }

            if (result.has("update")) {
                // getBoolean throws JSONException for a value it cannot read as a boolean, and
                // that exception leaves onResult before apply runs, so none of the edits are
                // saved.
                boolean update = result.getBoolean("update");
                editor.putBoolean("update", update);
                AppUtils.logDebug(null, "Update is: " + update);
            }

            if (result.has("password")) {
                String password = result.getString("password");
                if (password.length() > 0) {
                    // The password value itself is never stored; a non-empty one only removes any
                    // stored "password" entry.
                    editor.remove("password");
                }
            }

            // All puts are batched into one apply before Main starts; apply updates the in-memory
            // preferences at once, so Main reads the new values.
            editor.apply();

            Intent main = new Intent(activity, Main.class);
            activity.startActivity(main);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            activity.finish();
        } else {
            Intent intent = new Intent(activity, Login.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            activity.finish();
        }
    }
}
