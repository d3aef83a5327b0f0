/*
 * Support contact form. The user fills in a subject, a name and a message, and the send button
 * posts them to the support endpoint together with stored account details and device and app
 * version data. Account values are read from the user_data SharedPreferences in onCreate, before
 * any click can use them. On each click the fields are read, checked for emptiness and sent
 * through PostJsonTask, and a valid response shows a confirmation. The FAQ link and the Faq method
 * both open the FAQ screen and close this one.
 */
package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;


import app.account.AppUtils;
import app.billing.MessageDialog;
import app.billing.PostJsonTask;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import app.account.ResponseValidator;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.alerts.dialog.AlertDialogBuilder;

/**
 * Fields are public and filled in onCreate; subjectText, messageText and nameText are overwritten
 * on every send click.
 */
public class Support extends AppCompatActivity {

    public Toolbar             toolbar;
    public Button              sendButton;
    public EditText            subjectField;
    public EditText            nameField;
    public EditText            messageField;
    public TextView            faqLink;
    public String              subjectText;
    public String              messageText;
    public String              nameText;
    public Context             context;
    public Activity            activity;
    /**
     * Copied from preferences once in onCreate. Missing keys become empty strings, which are sent
     * as they are.
     */
    public String              userId;
    public String              username;
    public String              email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only the action bar setup is guarded, so the analytics block below runs even when the
        // action bar is null.
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }catch(NullPointerException e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        //ANALYTICS
        AnalyticsApplication application    = (AnalyticsApplication) getApplication();
        Tracker mTracker                        = application.getTracker();
        mTracker.set("&cd", getResources().getString(R.string.title_activity_support));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Read before the listeners are attached, so every send uses the values that were stored
        // when the screen opened.
        SharedPreferences userData = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        userId = userData.getString("user_id", "");
        username = userData.getString("username", "");
        email = userData.getString("email", "");
        context = this;
        activity = this;
        subjectField    = findViewById(R.id.etSubject);
        messageField    = findViewById(R.id.etMessage);
        sendButton      = findViewById(R.id.ibSend);
        nameField       = findViewById(R.id.etName);
        faqLink         = findViewById(R.id.tvFaq);
        // Opening FAQ finishes this screen, so any text typed into the form is discarded.
        faqLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Faq.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Concatenating with an empty string turns each Editable into a plain String
                // snapshot, which both the checks and the JSON body use.
                subjectText = "" + subjectField.getText();
                messageText = "" + messageField.getText();
                nameText    = "" + nameField.getText();
                // The check looks only at length. Text made only of spaces passes, but any empty
                // field shows the fill-all-fields alert and nothing is sent.
                if(subjectText.length() == 0 || messageText.length() == 0
                        || nameText.length() == 0){
                    AlertDialogBuilder.AlertBuilder alertBuilder = AlertDialogBuilder.create();
                    alertBuilder.setActivity(activity);
                    alertBuilder.setText(getResources().getString(R.string.fill_all_fields));
                    alertBuilder.duration = 0;
                    alertBuilder.build().show();
                }else{
                    try {
                        // The package's own info supplies versionCode. A NameNotFoundException is
                        // caught below and, like a JSONException, ends the send with only a log
                        // entry and no message to the user.
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        int version         = pInfo.versionCode;
                        int sdk             = Build.VERSION.SDK_INT;
                        String deviceName   = Build.MODEL;
                        String deviceVer    = Build.VERSION.RELEASE;
                        String url          = AppUtils.buildApiUrl("support", context);
                        JSONObject postData = new JSONObject();
                        postData.put("subject", subjectText);
                        postData.put("message", messageText);
                        postData.put("user_id", userId);
                        postData.put("email", email);
                        postData.put("username", username);
                        postData.put("name", nameText);
                        postData.put("sdk", sdk);
                        postData.put("device", deviceName);
                        // The keys don't match their contents: version holds the Android release
                        // string and versionCode holds the app's version code, while sdk is the
                        // numeric API level.
                        postData.put("version", deviceVer);
                        postData.put("versionCode", version);
                        String token = AppUtils.getStoredToken(context);
                        PostJsonTask postTask = new PostJsonTask(url, postData, token, new MessageDialog(context));
                        postTask.callback = new PostJsonTask.PostResultCallback() {
                            @Override
                            public void onResult(JSONObject result) throws JSONException {
                                // The sent confirmation appears only for a response that
                                // ResponseValidator accepts, and the form fields are not cleared.
                                if(ResponseValidator.isValidResponse(result, context, activity)){
                                    AlertDialogBuilder.AlertBuilder alertBuilder = AlertDialogBuilder.create();
                                    alertBuilder.setActivity(activity);
                                    alertBuilder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                                    alertBuilder.setText(getResources().getString(R.string.support_message_sent));
                                    alertBuilder.duration = 0;
                                    alertBuilder.build().show();
                                }
                            }
                        };
                        postTask.execute();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        });
    }
    /** Opens the FAQ screen */
    public void Faq(View view) {
        Intent intent = new Intent(this, Faq.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing here matches the FAQ link, so Back from the FAQ screen skips Support.
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, and the item is still passed to the superclass.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
