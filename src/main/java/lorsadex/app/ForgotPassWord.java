/*
 * Everything happens in onCreate and the send button's listener. The screen reports its view and
 * pre-fills the email from the "user_data" preferences. On send, it either warns about an empty
 * field or hands the browser a lost-password link built from R.string.app_url. The screen never
 * talks to the API itself, and Back and Up both go through backToLogin.
 */
package lorsadex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alerts.dialog.AlertDialogBuilder;

/**
 * Forgotten password screen, opened from Login and Activation. The API has no reset action, so the
 * reset is left to the web site: sending opens its lost-password page in the browser with the
 * account's email. Leaving returns to Login, since both callers finish themselves.
 */
public class ForgotPassWord extends AppCompatActivity {

    public Context context;
    public Activity activity;
    public EditText emailInput;
    public Button sendButton;
    public TextView messageView;
    public String email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // setSupportActionBar must run first; if no action bar is set, getSupportActionBar returns
        // null and the exception is logged instead of crashing the screen.
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }catch(NullPointerException e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        Tracker tracker = ((AnalyticsApplication)this.getApplication()).getTracker();
        // The screen name sent to analytics is the localised title, so it changes with the device
        // language.
        tracker.set("&cd", getResources().getString(R.string.title_activity_forgot_password));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        context = this;
        activity = this;
        emailInput = findViewById(R.id.email);
        sendButton = findViewById(R.id.send);
        messageView = findViewById(R.id.message);

        // Activation keeps the email of the account it waits for.
        SharedPreferences prefs = getSharedPreferences("user_data", Activity.MODE_PRIVATE);
        emailInput.setText(prefs.getString("email", ""));

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Concatenating with "" turns the Editable into a String. The text is not trimmed,
                // so only a truly empty field is refused.
                email = emailInput.getText() + "";

                if (email.length() == 0) {
                    AlertDialogBuilder.AlertBuilder alertBuilder = AlertDialogBuilder.create();
                    alertBuilder.setActivity(activity);
                    alertBuilder.setText(getResources().getString(R.string.forgot_password_empty));
                    alertBuilder.duration = 0;
                    alertBuilder.build().show();
                } else {
                    String lostPasswordUrl = getResources().getString(R.string.app_url)
                            + "/my-account/lost-password/?user_login=" + Uri.encode(email);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lostPasswordUrl)));
                        // The sent message appears only after the browser has started; with no
                        // browser, only the logged exception remains and the field stays as typed.
                        messageView.setText(getResources().getString(R.string.forgot_password_sent));
                    } catch (ActivityNotFoundException a) {
                        a.printStackTrace();
                        Crashlytics.logException(a);
                    }
                }
            }
        });
    }

    public void backToLogin() {
        startActivity(new Intent(this, Login.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // This screen is finished so that it is not kept under Login.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Overrides the default finish, so Back always lands on Login instead of whatever screen
        // opened this one.
        backToLogin();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow returns to Login.
        if(item.getItemId() == android.R.id.home){
            backToLogin();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
