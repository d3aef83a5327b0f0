/*
 * Collects name, username, email and password, posts them as JSON to the register API and stores
 * account details from the response in the "user_data" preferences before moving to Activation.
 * onCreate wipes user_data, builds the processing dialog, binds the fields and wires up the
 * register button. The click handler checks that all four fields are filled, builds the payload
 * and starts a PostJsonTask. The task's callback handles three outcomes: a valid response, an
 * "activate" response that also forwards the server's message, or a failure shown as an alert.
 * Login is a click target that leads to the login screen.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;


import app.account.AppUtils;
import app.billing.MessageDialog;
import app.billing.PostJsonTask;
import app.billing.ProductCatalog;

import org.json.JSONException;
import org.json.JSONObject;
import app.account.ResponseValidator;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.alerts.dialog.AlertDialogBuilder;

public class RegisterWoo extends AppCompatActivity {

    public Context context;
    public EditText nameEdit;
    public EditText usernameEdit;
    public EditText emailEdit;
    public EditText passwordEdit;
    public String firstName;
    public String email;
    public String username;
    public String password;
    public Dialog processingDialog;
    public TextView messageView;
    public Button registerButton;
    public Activity activity;

    public PostJsonTask registerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_new);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker tracker = application.getTracker();
        tracker.set("&cd", getResources().getString(R.string.title_activity_register));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Every opening of this screen erases all keys in user_data before any new account details
        // are stored.
        SharedPreferences sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();

        // Create Processing Dialog
        processingDialog = new Dialog(this, R.style.MyDialogTheme);
        //noinspection ConstantConditions
        processingDialog.setContentView(R.layout.processing_dialog);
        processingDialog.setCancelable(false);
        //noinspection ConstantConditions
        messageView = (TextView) processingDialog.findViewById(R.id.tvMessage);
        messageView.setText(getResources().getString(R.string.please_wait));

        nameEdit = (EditText) findViewById(R.id.etName);
        usernameEdit = (EditText) findViewById(R.id.etUsername);
        emailEdit = (EditText) findViewById(R.id.etEmail);
        passwordEdit = (EditText) findViewById(R.id.etPassword);
        registerButton = (Button) findViewById(R.id.ibRegister);

        // Setting the default typeface before adding the transformation keeps the password box in
        // the same font as the other fields while its characters are still masked.
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());

        context = this;
        activity = this;

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appending "" turns the Editable into a String, and an empty field gives "".
                firstName = nameEdit.getText() + "";
                username = usernameEdit.getText() + "";
                email = emailEdit.getText() + "";
                password = passwordEdit.getText() + "";

                // Only emptiness is checked, so whitespace-only input passes and is sent as typed.
                if (username.length() == 0 || password.length() == 0 || email.length() == 0 || firstName.length() == 0) {
                    AlertDialogBuilder.AlertBuilder alertBuilder = AlertDialogBuilder.create();
                    alertBuilder.setActivity(activity);
                    alertBuilder.setText(getResources().getString(R.string.fill_all_fields));
                    alertBuilder.duration = 0;
                    alertBuilder.build().show();
                } else {
                    JSONObject dataObject = new JSONObject();
                    // put throws only for a null key or a non-finite number, neither of which
                    // occurs with these string values.
                    try {
                        dataObject.put("first_name", firstName);
                        dataObject.put("user_login", username);
                        dataObject.put("user_email", email);
                        dataObject.put("user_pass", password);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String url = AppUtils.buildApiUrl("register", context);
                    String authToken = AppUtils.getStoredToken(context);

                    // The task gets the URL, payload, token and a MessageDialog. The callback is
                    // assigned before execute, so it is in place when the response arrives.
                    registerTask = new PostJsonTask(url, dataObject, authToken, new MessageDialog(context));
                    registerTask.callback = new PostJsonTask.PostResultCallback() {
                        @Override
                        public void onResult(JSONObject json) throws JSONException {

                            // Chooses the branch: a valid response first, otherwise a response
                            // with "activate" true, otherwise an error alert. ResponseValidator is
                            // called with false as its last argument.
                            if (ResponseValidator.isValidResponse(json, context, activity, false)) {

                                // The entered email and password are written into the response
                                // before it is read, so the preference writes below always have
                                // them to fall back on.
                                json.put("user_email", email);
                                json.put("password", password);

                                SharedPreferences sharedPreferences = context
                                        .getSharedPreferences("user_data", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Keys are read in a fixed order, so a later key overwrites an
                                // earlier one: "username" wins over "user_nicename", and a
                                // non-empty server "email" replaces the entered email stored from
                                // "user_email". For example, user_nicename "jo" and username "joe"
                                // store "joe". Empty strings are skipped so they never blank out a
                                // value.
                                if (json.has("user_id")) {
                                    String userId = json.getString("user_id");
                                    if (userId.length() > 0) {
                                        editor.putString("user_id", userId);
                                    }
                                }
                                if (json.has("user_nicename")) {
                                    String userName = json.getString("user_nicename");
                                    if (userName.length() > 0) {
                                        editor.putString("username", userName);
                                    }
                                }
                                if (json.has("username")) {
                                    String userName = json.getString("username");
                                    if (userName.length() > 0) {
                                        editor.putString("username", userName);
                                    }
                                }
                                if (json.has("user_email")) {
                                    String userEmail = json.getString("user_email");
                                    if (userEmail.length() > 0) {
                                        editor.putString("email", userEmail);
                                    }
                                }
                                if (json.has("email")) {
                                    String userEmail = json.getString("email");
                                    if (userEmail.length() > 0) {
                                        editor.putString("email", userEmail);
                                    }
                                }
                                if (json.has("token")) {
                                    String token = json.getString("token");
                                    if (token.length() > 0) {
                                        editor.putString("bearer", token);
                                    }
                                }
                                // ProductCatalog is constructed with the whole response whenever
                                // "prices" is present; what it does is defined in that class.
                                if (json.has("prices")) {
                                    new ProductCatalog(json, context);
                                }
                                if (json.has("update")) {
                                    // getBoolean throws JSONException if "update" is not a boolean
                                    // or a boolean-like string; onResult declares that exception,
                                    // so it propagates to the caller.
                                    boolean update = json.getBoolean("update");
                                    editor.putBoolean("update", update);
                                    AppUtils.logDebug(null, "Update is: "
                                            + update);
                                }
                                // The entered password was put into json above and can never be
                                // empty here, so this branch always removes any stored "password"
                                // key.
                                if (json.has("password")) {
                                    String userPassword = json.getString("password");
                                    if (userPassword.length() > 0) {
                                        editor.remove("password");
                                    }
                                }
                                // apply queues the writes asynchronously; they are queued before
                                // the next activity starts.
                                editor.apply();
                                Intent i = new Intent(context, Activation.class);
                                // The entered password is passed to Activation as an intent extra,
                                // not through preferences.
                                i.putExtra("password", password);
                                startActivity(i);
                                // Plays a fade transition, then finishes so that Back does not
                                // return to the form.
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                finish();
                            } else if (json.has("activate") && json.getBoolean("activate")) {
                                json.put("user_email", email);
                                json.put("password", password);

                                SharedPreferences sharedPreferences = context
                                        .getSharedPreferences("user_data", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                if (json.has("user_id")) {
                                    String userId = json.getString("user_id");
                                    if (userId.length() > 0) {
                                        editor.putString("user_id", userId);
                                    }
                                }
                                if (json.has("user_nicename")) {
                                    String userName = json.getString("user_nicename");
                                    if (userName.length() > 0) {
                                        editor.putString("username", userName);
                                    }
                                }
                                if (json.has("username")) {
                                    String userName = json.getString("username");
                                    if (userName.length() > 0) {
                                        editor.putString("username", userName);
                                    }
                                }
                                if (json.has("user_email")) {
                                    String userEmail = json.getString("user_email");
                                    if (userEmail.length() > 0) {
                                        editor.putString("email", userEmail);
                                    }
                                }
                                if (json.has("email")) {
                                    String userEmail = json.getString("email");
                                    if (userEmail.length() > 0) {
                                        editor.putString("email", userEmail);
                                    }
                                }
                                if (json.has("token")) {
                                    String token = json.getString("token");
                                    if (token.length() > 0) {
                                        editor.putString("bearer", token);
                                    }
                                }
                                if (json.has("prices")) {
                                    new ProductCatalog(json, context);
                                }
                                if (json.has("update")) {
                                    boolean update = json.getBoolean("update");
                                    editor.putBoolean("update", update);
                                    AppUtils.logDebug(null, "Update is: "
                                            + update);
                                }
                                if (json.has("password")) {
                                    String userPassword = json.getString("password");
                                    if (userPassword.length() > 0) {
                                        editor.remove("password");
                                    }
                                }
                                editor.apply();
                                Intent i = new Intent(context, Activation.class);
                                i.putExtra("password", password);
                                // Unlike the valid branch, this one forwards the server's message
                                // to Activation as errorMessage.
                                if (json.has("message")) {
                                    String message = json.getString("message");
                                    i.putExtra("errorMessage", message);
                                }
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                finish();
                            } else {
                                // A failed response without a "message" key shows nothing and
                                // leaves the form as it was.
                                if (json.has("message")) {
                                    AlertDialogBuilder.AlertBuilder alertBuilder = AlertDialogBuilder.create();
                                    alertBuilder.setActivity(activity);
                                    // The message is parsed as HTML so any markup in it renders as
                                    // formatted text.
                                    alertBuilder.setText(Html.fromHtml(json.getString("message")));
                                    alertBuilder.duration = 0;
                                    alertBuilder.build().show();
                                }
                            }
                        }
                    };
                    // Starts the request. Each click creates a new task, so repeated taps each
                    // post again.
                    registerTask.execute();
                }
            }
        });

    }

    /**
     * Public with a View parameter so a layout onClick can call it. Finishing here removes this
     * screen from the back stack.
     */
    public void Login(View view) {
        Intent i = new Intent(this, Login.class);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

}
