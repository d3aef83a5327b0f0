/*
 * Activates a newly registered account, either from a link that opened the activity or by letting
 * the user resend the activation request. onCreate loads the stored user id and email, shows the
 * activation message, calls activateAccount for VIEW intents and wires the send button to the
 * send-activation endpoint. activateAccount posts user id, passkey and password to the activate
 * endpoint; on a valid response it writes the returned account fields to the "user_data"
 * preferences and moves to Main. onResume repeats the activation on every resume after the first,
 * and onDestroy detaches and cancels both requests.
 */
package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.account.AppUtils;
import app.billing.MessageDialog;
import app.billing.PostJsonTask;
import app.billing.ProductCatalog;


import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import app.account.ResponseValidator;
import com.google.android.gms.analytics.HitBuilders;
import com.alerts.dialog.AlertDialogBuilder;

public class Activation extends AppCompatActivity {
    public TextView messageView;
    public Button sendButton;
    public String userId;
    public String password;
    public String email;
    public String linkUserId;
    public PostJsonTask sendActivationRequest;
    public PostJsonTask activationRequest;
    /**
     * True until the first onResume, which follows onCreate; it lets onResume skip the attempt
     * that onCreate has already made for link intents.
     */
    public Boolean firstResume = true;
    public Context context;
    public Activity activity;
    public Intent launchIntent;
    /**
     * Reset to empty in onCreate and replaced only from a link's "passkey" parameter, so an
     * attempt without link data posts the empty value.
     */
    public String passkey;

    /**
     * The View parameter matches the signature Android requires for layout onClick handlers;
     * finishing keeps the activation screen off the back stack.
     */
    public void ForgotPassWord(View view) {
        startActivity(new Intent(this, ForgotPassWord.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    public void Login(View view) {
        startActivity(new Intent(this, Login.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Needs launchIntent, context, activity, userId and password, all assigned in onCreate, before
     * it runs. With link data, a link for a different stored account shows an alert and sends
     * nothing; otherwise the link's user id replaces the stored one before the request is built.
     */
    public void activateAccount() {
        try {
            Uri data = launchIntent.getData();
            if (data != null) {
                linkUserId = data.getQueryParameter("u_id");
                passkey = data.getQueryParameter("passkey");
                // The mismatch check applies only when a user id is stored, so with none any link
                // id is accepted. A link without "u_id" makes getQueryParameter return null, and
                // the equals call then throws a NullPointerException that the outer catch prints
                // and reports.
                if (!linkUserId.equals(userId) && userId.length() != 0) {
                    AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                    alert.setActivity(activity);
                    alert.textResId = 0;
                    alert.text = "This activation link is for a different account";
                    alert.duration = 0;
                    alert.build().show();
                    return;
                }
                // The field is overwritten, so later resends from the button also use the link's
                // id.
                userId = linkUserId;
            }

            JSONObject args = new JSONObject();
            try {
                args.put("user_id", userId);
                args.put("passkey", passkey);
                args.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Kept in a field so onDestroy can detach its callback and cancel it.
            activationRequest = new PostJsonTask(
                AppUtils.buildApiUrl("activate", context),
                args,
                AppUtils.getStoredToken(context),
                    new MessageDialog(context));

            activationRequest.callback = new PostJsonTask.PostResultCallback() {
                @Override
                public void onResult(JSONObject result) throws JSONException {
                    // Only a response accepted by ResponseValidator changes stored data or leaves
                    // this screen; any other response leaves the activity as it is.
                    if (ResponseValidator.isValidResponse( result, context, activity)) {
                        Context appContext = context;

                        // Every write below goes through this one editor and is committed together
                        // by apply().
                        SharedPreferences sharedPreferences = appContext.getSharedPreferences("user_data", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        if (result.has("user_id")) {
                            String id = result.getString("user_id");
                            if (id.length() > 0) {
                                editor.putString("user_id", id);
                            }
                        }

                        // "user_nicename" and "username" both write the "username" key; when a
                        // response has both, "username" wins because it is written later. An empty
                        // string never overwrites a stored value.
                        if (result.has("user_nicename")) {
                            String value = result.getString("user_nicename");
                            if (value.length() > 0) {
                                editor.putString("username", value);
                            }
                        }

                        if (result.has("username")) {
                            String value = result.getString("username");
                            if (value.length() > 0) {
                                editor.putString("username", value);
                            }
                        }

                        // Same pattern as the name: "email" is written after "user_email", so it
                        // wins when both are present.
                        if (result.has("user_email")) {
                            String value = result.getString("user_email");
                            if (value.length() > 0) {
                                editor.putString("email", value);
                            }
                        }

                        if (result.has("email")) {
                            String value = result.getString("email");
                            if (value.length() > 0) {
                                editor.putString("email", value);
                            }
                        }

                        // The returned token is stored under the "bearer" key.
                        if (result.has("token")) {
                            String value = result.getString("token");
                            if (value.length() > 0) {
                                editor.putString("bearer", value);
                            }
                        }

                        // The whole response is handed to ProductCatalog whenever it includes
                        // "prices".
                        if (result.has("prices")) {
                            new ProductCatalog(result, appContext);
                        }

                        if (result.has("update")) {
                            boolean update = result.getBoolean("update");
                            editor.putBoolean("update", update);
                            AppUtils.logDebug(null, "Update is: " + update);
                        }

                        // A non-empty "password" in the response removes the stored "password" key
                        // rather than saving the value.
                        if (result.has("password")) {
                            String value = result.getString("password");
                            if (value.length() > 0) {
                                editor.remove("password");
                            }
                        }

                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background, so Main reads the new values.
                        editor.apply();

                        // Finishing right after starting Main keeps the activation screen off the
                        // back stack.
                        Intent intent = new Intent(appContext, Main.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    }
                }
            };
            activationRequest.execute();

        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        // Obtain the shared Tracker instance
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.set("&cd", getResources().getString(R.string.title_activity_activation));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The same "user_data" file that the activation callback writes to.
        final SharedPreferences sharedPref = getSharedPreferences("user_data", Context.MODE_PRIVATE);

        launchIntent = getIntent();
        String action = launchIntent.getAction();
        String errorMessage = launchIntent.getStringExtra("errorMessage");
        passkey = "";
        // The activity is stored in fields so the anonymous callbacks and activateAccount can
        // reach it.
        context = this;
        activity = this;

        messageView = (TextView) findViewById(R.id.tvActivation);
        sendButton = (Button) findViewById(R.id.bSend);

        userId = sharedPref.getString("user_id", "");
        // The password comes only from the launching intent's extra and defaults to an empty
        // string.
        password = launchIntent.hasExtra("password") ? launchIntent.getStringExtra("password") : "";
        email = sharedPref.getString("email", "");

        AppUtils.logDebug("Email: ", email);
        AppUtils.logDebug("ID: ", userId);

        String messageText = getResources().getString(R.string.activation_message);
        // String.format fills the resource's format specifier with the stored email, which is
        // empty when none was saved.
        messageText = String.format(messageText, email);
        messageView.setText(messageText);

        // Only ACTION_VIEW launches, such as an opened activation link, trigger activation during
        // onCreate.
        if (Intent.ACTION_VIEW.equals(action)) {
            activateAccount();
        }

        // An error passed by the launching screen in the "errorMessage" extra is shown once as an
        // alert.
        if (errorMessage != null && errorMessage.length() > 0) {
            AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
            alert.setActivity(activity);
            alert.textResId = 0;
            alert.text = errorMessage;
            alert.duration = 0;
            alert.build().show();
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The resend carries only the user id, which may already be the link's id if
                // activateAccount replaced it.
                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put("user_id", userId);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sendActivationRequest = new PostJsonTask(
                    AppUtils.buildApiUrl("send-activation", context),
                    jsonParams,
                    AppUtils.getStoredToken(context),
                        new MessageDialog(context));

                sendActivationRequest.callback = new PostJsonTask.PostResultCallback() {
                    @Override
                    public void onResult(JSONObject result) throws JSONException {
                        if (ResponseValidator.isValidResponse( result, context, activity)) {
                            AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                            alert.setActivity(activity);
                            alert.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                            // Html.fromHtml turns the server's HTML message into plain text; a
                            // response without "message" makes getString throw a JSONException out
                            // of onResult.
                            alert.setText(Html.fromHtml(result.getString("message")).toString());
                            alert.duration = 0;
                            alert.build().show();
                        }
                    }
                };
                sendActivationRequest.execute();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Each started request has its callback cleared and is then cancelled, so the task no
        // longer holds handlers that reference this activity.
        if (activationRequest != null) {
            activationRequest.callback = null;
            activationRequest.cancel(true);
        }

        if (sendActivationRequest != null) {
            sendActivationRequest.callback = null;
            sendActivationRequest.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the first resume, every return to this screen runs activateAccount again with the
        // same launch intent, for example after coming back from another app.
        if (!firstResume) {
            activateAccount();
        }
        firstResume = false;
    }
}
