/*
 * Signs a user in and routes them to the next screen. The button handler reads both fields, builds
 * a JSON body with the app version code, username and password, and posts it through a
 * PostJsonTask to the "login" endpoint. The task's callback handles three outcomes. A response the
 * validator accepts has its "api" object copied into the "user_data" preferences before Main
 * opens. A response flagged "activate" has the same fields copied from its top level before
 * Activation opens. Any other response only shows its "message", if it has one. onCreate wipes
 * "user_data" first, and onDestroy clears the callback and cancels the task when the screen goes
 * away.
 */
package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.account.AppUtils;
import app.billing.MessageDialog;
import app.billing.PostJsonTask;
import app.billing.ProductCatalog;

import org.json.JSONException;
import org.json.JSONObject;
import app.account.ResponseValidator;
import com.alerts.dialog.AlertDialogBuilder;

/**
 * The activity runs on the main thread; all state shared with the request callback lives in the
 * public fields below.
 */
public class Login extends AppCompatActivity {

    public EditText usernameInput, passwordInput;
    public Button loginButton;
    /**
     * Snapshots of the two fields taken at click time; the callback reads password again in the
     * activation branch, so a later edit of the field does not change what is passed on.
     */
    public String username, password;
    public Context context;
    public Activity activity;
    /**
     * Kept in a field only so onDestroy can reach the request that is still running.
     */
    public PostJsonTask loginTask;

    /**
     * Takes a View so it fits the click-handler signature; finish() removes this screen from the
     * back stack, so pressing back on the next screen does not return here.
     */
    public void ForgotPassWord(View v)
    {
        Intent forgotIntent = new Intent(Login.this, ForgotPassWord.class);
        startActivity(forgotIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Same pattern as ForgotPassWord: open the registration screen with a fade and finish this
     * one.
     */
    public void Register(View v)
    {
        Intent registerIntent = new Intent(Login.this, RegisterWoo.class);
        startActivity(registerIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);

        Tracker tracker = ((AnalyticsApplication)this.getApplication()).getTracker();
        // Sets the screen name on the tracker before sending, so the screen-view hit is recorded
        // under this activity's title string.
        tracker.set("&cd", getResources().getString(R.string.title_activity_login));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Every visit to this screen erases all of "user_data", so values from an earlier session
        // (bearer, user_id, update) are gone before a new sign-in writes them. Main reads "update"
        // from this same file.
        SharedPreferences prefs = getSharedPreferences("user_data", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        context = this;
        activity = this;
        usernameInput = findViewById(R.id.etUsername);
        passwordInput = findViewById(R.id.etPassword);
        loginButton = findViewById(R.id.ibLogin);
        LinearLayout layout = findViewById(R.id.mainLayout);
        RelativeLayout header = findViewById(R.id.relativeLayout);

        // The default typeface is set before the transformation method, so the masked text keeps
        // the normal font while each character is still shown as a dot.
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());

        loginButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appending "" turns the Editable into a plain String that no longer follows later
                // edits to the field.
                username = usernameInput.getText()+ "";
                password = passwordInput.getText()+ "";

                // Only emptiness is checked, so a single space still counts as filled and is sent
                // as is.
                if(0 != username.length() && 0 != password.length()){

                    JSONObject params = new JSONObject();

                    // The version code is optional in the body: if the package lookup or the put
                    // fails, the stack trace is printed and the request is still sent without
                    // "version".
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        params.put("version", pInfo.versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        params.put("username", username);
                        params.put("password", password);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The endpoint URL is built from the "login" path, and any stored token goes
                    // with the request; the MessageDialog is handed to the task.
                    loginTask = new PostJsonTask(AppUtils.buildApiUrl("login", context), params, AppUtils.getStoredToken(context),
                            new MessageDialog(context));

                    // The callback is assigned before execute(), so the reply always has a handler
                    // unless onDestroy clears it first.
                    loginTask.callback = new PostJsonTask.PostResultCallback() {
                        @Override
                        public void onResult(JSONObject response) throws JSONException {
                            // Only an accepted response is read through "api"; getJSONObject
                            // throws JSONException when that key is missing, and onResult passes
                            // the exception up to its caller.
                            if (ResponseValidator.isValidResponse(response, context, activity, false)) {
                                JSONObject data = response.getJSONObject("api");

                                SharedPreferences prefs = context.getSharedPreferences("user_data", Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();

                                // Each key is written only when it is present and non-empty. An
                                // empty string therefore leaves the preference unset rather than
                                // stored as "".
                                if (data.has("user_id")) {
                                    String id = data.getString("user_id");
                                    if (id.length() > 0) {
                                        editor.putString("user_id", id);
                                    }
                                }

                                if (data.has("user_nicename")) {
                                    String uname = data.getString("user_nicename");
                                    if (uname.length() > 0) {
                                        editor.putString("username", uname);
                                    }
                                }

                                // This runs after "user_nicename" and writes the same preference
                                // key, so it wins. Example: with "user_nicename":"jdoe" and
                                // "username":"John" the stored username is "John".
                                if (data.has("username")) {
                                    String un = data.getString("username");
                                    if (un.length() > 0) {
                                        editor.putString("username", un);
                                    }
                                }

                                if (data.has("user_email")) {
                                    String mail = data.getString("user_email");
                                    if (mail.length() > 0) {
                                        editor.putString("email", mail);
                                    }
                                }

                                // Likewise "email" overrides "user_email" when both are present
                                // and non-empty.
                                if (data.has("email")) {
                                    String mail = data.getString("email");
                                    if (mail.length() > 0) {
                                        editor.putString("email", mail);
                                    }
                                }

                                // The token is stored under the preference key "bearer", not
                                // "token".
                                if (data.has("token")) {
                                    String token = data.getString("token");
                                    if (token.length() > 0) {
                                        editor.putString("bearer", token);
                                    }
                                }

                                if (data.has("prices")) {
                                    // The catalog is built from the whole "api" object and the
                                    // instance is discarded, so whatever it does happens inside
                                    // its constructor.
                                    new ProductCatalog(data, context);
                                }

                                if (data.has("update") == true) {
                                    // getBoolean also accepts the strings "true" and "false", and
                                    // throws for any other value. Main reads this flag on start to
                                    // decide whether to block with the update dialog.
                                    boolean update = data.getBoolean("update");
                                    editor.putBoolean("update", update);
                                    AppUtils.logDebug(null, "Update is: " + update);
                                }
                                if (data.has("password")) {
                                    String p = data.getString("password");
                                    if (p.length() > 0) {
                                        editor.remove("password");
                                    }
                                }

                                // apply() updates the in-memory preferences at once and writes to
                                // disk later, so Main already sees these values when it reads them
                                // in onCreate.
                                editor.apply();
                                Intent mainIntent = new Intent(context, Main.class);
                                startActivity(mainIntent);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                finish();

                            } else if (response.has("activate") && response.getBoolean("activate") == true) {
                                response.put("password", password);

                                SharedPreferences prefs = context.getSharedPreferences("user_data", Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();

                                if (response.has("user_id")) {
                                    String id = response.getString("user_id");
                                    if (id.length() > 0) {
                                        editor.putString("user_id", id);
                                    }
                                }
                                if (response.has("user_nicename")) {
                                    String uname = response.getString("user_nicename");
                                    if (uname.length() > 0) {
                                        editor.putString("username", uname);
                                    }
                                }
                                if (response.has("username")) {
                                    String un = response.getString("username");
                                    if (un.length() > 0) {
                                        editor.putString("username", un);
                                    }
                                }
                                if (response.has("user_email")) {
                                    String mail = response.getString("user_email");
                                    if (mail.length() > 0) {
                                        editor.putString("email", mail);
                                    }
                                }
                                if (response.has("email")) {
                                    String mail = response.getString("email");
                                    if (mail.length() > 0) {
                                        editor.putString("email", mail);
                                    }
                                }
                                if (response.has("token")) {
                                    String token = response.getString("token");
                                    if (token.length() > 0) {
                                        editor.putString("bearer", token);
                                    }
                                }
                                if (response.has("prices") == true) {
                                    new ProductCatalog(response, context);
                                }
                                if (response.has("update") == true) {
                                    boolean update = response.getBoolean("update");
                                    editor.putBoolean("update", update);
                                    AppUtils.logDebug(null, "Update is: " + update);
                                }
                                if (response.has("password") == true) {
                                    String p = response.getString("password");
                                    if (p.length() > 0) {
                                        editor.remove("password");
                                    }
                                }
                                editor.apply();
                                Intent activationIntent = new Intent(context, Activation.class);
                                // Activation receives the password typed here as an intent extra.
                                activationIntent.putExtra("password", password);
                                startActivity(activationIntent);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                finish();

                            } else if (response.has("message")) {
                                AlertDialogBuilder.AlertBuilder alertBuilder = AlertDialogBuilder.create();
                                alertBuilder.setActivity(activity);
                                // The message is parsed as HTML, so markup sent by the server is
                                // rendered in the alert.
                                alertBuilder.setText(Html.fromHtml(response.getString("message")));
                                alertBuilder.duration = 0;
                                alertBuilder.build().show();
                            }
                        }
                    };
                    loginTask.execute();
                }
                else{
                    // This path is reached when either field is empty; no request is made.
                    AlertDialogBuilder.AlertBuilder alertBuilder = AlertDialogBuilder.create();
                    alertBuilder.setActivity(activity);
                    alertBuilder.setText(getResources().getString(R.string.fill_all_fields));
                    alertBuilder.duration = 0;
                    alertBuilder.build().show();
                }
            }
        });
    }

    @Override
    public void onDestroy(){
        // The callback is cleared before cancel(true) so the task no longer holds this activity's
        // handler; loginTask stays null if no login was ever attempted.
        if(null != loginTask){
            loginTask.callback = null;
            loginTask.cancel(true);
        }
        super.onDestroy();
    }
}
