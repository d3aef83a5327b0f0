/*
 * Lets the user pick an audio track and uploads it while showing a percentage. When the server
 * answers, it asks for a preview of the resulting master and opens the Preview screen with it.
 * onCreate binds the views and reads the "user_data" preferences, then shows either a blocking
 * update dialog or a rating prompt. The upload button asks for storage read permission with
 * request code 3, or opens a picker with request code 1. onActivityResult handles code 1 by
 * running an UploadTask whose listener chains a PostJsonTask to the preview endpoint.
 * onBackPressed uses isUploading, uploadTask and previewTask to cancel that chain once the user
 * confirms.
 */
package lorsadex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;


import app.account.AppUtils;
import app.account.RatingPrompt;

import app.billing.MessageDialog;
import app.billing.PostJsonTask;
import app.billing.ProductCatalog;
import app.billing.UploadTask;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import app.account.ResponseValidator;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.alerts.dialog.AlertDialogBuilder;

/**
 * Implements RatingPrompt's listener only so the prompt created in onCreate can report back to
 * this activity; the three callbacks at the end are empty.
 */
public class UploadToServer extends AppCompatActivity implements RatingPrompt.RatingPromptListener {
    public Toolbar toolbar;
    public ImageButton uploadButton;
    public Context context;
    public Activity activity;
    public Animation fadeOutAnimation;
    public String userId;
    /**
     * Content Uri returned by the picker; it is opened as the upload stream and keeps its value
     * after the upload starts.
     */
    public Uri trackUri;
    /**
     * Set to true only after the track's stream has opened and the upload UI is shown.
     * onBackPressed reads it to choose between a cancel confirmation and a plain finish.
     */
    public boolean isUploading = false;
    /**
     * Kept in a field, like previewTask, so onBackPressed can detach its listener and cancel it
     * while it runs.
     */
    public UploadTask uploadTask;
    public PostJsonTask previewTask;
    public CircleProgressBar progressBar;
    public TextView percentageView, slogan1View, slogan2View, tapView, uploadingView, masteringView;
    /**
     * The "master" object from a valid upload response, sent unchanged as the body of the preview
     * request.
     */
    public JSONObject masterJson;
    public SharedPreferences preferences;
    /**
     * Boxed copy of the stored "update" flag, which an earlier preview response may have written;
     * onCreate unboxes it to decide which dialog to show.
     */
    public Boolean updateRequired;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled here, whether the picker came from the upload button's
        // chooser or from the permission callback. Every other code goes straight to super.
        switch (requestCode) {
            case 1:
                // Only a successful pick starts an upload; a cancelled picker leaves the idle
                // screen untouched.
                if (resultCode == RESULT_OK) {
                    trackUri = data.getData();
                    InputStream inputStream;
                    String fileName;
                    UploadTask.UploadListener uploadListener;

                    try {
                        // The stream is opened before any view changes. If it throws
                        // FileNotFoundException, isUploading stays false and the screen stays
                        // idle.
                        inputStream = getContentResolver().openInputStream(trackUri);
                        fileName = AppUtils.getFileName(trackUri, context);
                        isUploading = true;
                        tapView.startAnimation(fadeOutAnimation);
                        uploadingView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        // The bar's scale of 0 to 100 matches the percentages the task reports, so
                        // a progress of 42 fills the bar to 42 and shows "42%".
                        progressBar.setMax(100);
                        progressBar.setProgress(0);
                        percentageView.setText("0%");
                        // Hiding the button stops a second track from being picked while this
                        // upload runs.
                        uploadButton.setVisibility(View.INVISIBLE);
                        uploadListener = new UploadTask.UploadListener() {
                            @Override
                            public void onProgress(Integer... progress) {
                                // Only the first value of each progress report is used.
                                progressBar.setProgress(progress[0]);
                                percentageView.setText(progress[0] + "%");
                            }

                            @Override
                            public void onUploaded(JSONObject response) throws JSONException {
                                // If the validator rejects the response, none of the view changes
                                // below happen, so the upload views stay on screen.
                                if (ResponseValidator.isValidResponse(response, context, activity)) {
                                    // getJSONObject throws JSONException when "master" is absent,
                                    // which is why onUploaded declares it.
                                    masterJson = response.getJSONObject("master");

                                    // Switches from the upload percentage to the mastering spinner
                                    // and label.
                                    uploadingView.setVisibility(View.GONE);
                                    percentageView.setVisibility(View.GONE);
                                    findViewById(R.id.pbMastering).setVisibility(View.VISIBLE);
                                    masteringView.setVisibility(View.VISIBLE);

                                    // Posts the master JSON to the preview endpoint with the
                                    // stored token; this request is built only after a valid
                                    // upload response.
                                    previewTask = new PostJsonTask(AppUtils.buildApiUrl("preview", context), masterJson, AppUtils.getStoredToken(context), null);
                                    // The callback is assigned before execute is called, so it is
                                    // in place when the result comes back.
                                    previewTask.callback = new PostJsonTask.PostResultCallback() {
                                        @Override
                                        public void onResult(JSONObject response) throws JSONException {
                                            if (ResponseValidator.isValidResponse(response, context, activity)) {
                                                // Each field is written only when it is present and
                                                // non-empty, so a partial response keeps the values
                                                // stored earlier. user_nicename and username both
                                                // write the "username" key, and the later check
                                                // wins: with both present, the username value is
                                                // kept. user_email and email work the same way for
                                                // the "email" key, and token is saved as "bearer".
                                                JSONObject jsonData = response.getJSONObject("user_data");
                                                SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
                                                //user data
                                                if (jsonData.has("user_id")) {
                                                    String newUserId = jsonData.getString("user_id");
                                                    if (newUserId.length() > 0) preferencesEditor.putString("user_id", newUserId);
                                                }
                                                if (jsonData.has("user_nicename")) {
                                                    String niceName = jsonData.getString("user_nicename");
                                                    if (niceName.length() > 0) preferencesEditor.putString("username", niceName);
                                                }
                                                if (jsonData.has("username")) {
                                                    String userName = jsonData.getString("username");
                                                    if (userName.length() > 0) preferencesEditor.putString("username", userName);
                                                }
                                                if (jsonData.has("user_email")) {
                                                    String userEmail = jsonData.getString("user_email");
                                                    if (userEmail.length() > 0) preferencesEditor.putString("email", userEmail);
                                                }
                                                if (jsonData.has("email")) {
                                                    String email = jsonData.getString("email");
                                                    if (email.length() > 0) preferencesEditor.putString("email", email);
                                                }
                                                if (jsonData.has("token")) {
                                                    String token = jsonData.getString("token");
                                                    if (token.length() > 0) preferencesEditor.putString("bearer", token);
                                                }

                                                //billing data
                                                if (jsonData.has("prices")) {
                                                    // The ProductCatalog is built only for what its
                                                    // constructor does with jsonData; the instance is
                                                    // not kept.
                                                    new ProductCatalog(jsonData, context);
                                                }


                                                //app info
                                                if (jsonData.has("update")) {
                                                    boolean updateRequired = jsonData.getBoolean("update");
                                                    // The stored flag is read by the next onCreate,
                                                    // which then shows the blocking update dialog
                                                    // instead of the rating prompt.
                                                    preferencesEditor.putBoolean("update", updateRequired);
                                                    AppUtils.logDebug(null, "Update is: " + updateRequired);
                                                }
                                                if (jsonData.has("password")) {
                                                    String password = jsonData.getString("password");
                                                    // A non-empty password in the response only removes
                                                    // any stored "password" key; the value itself is
                                                    // never saved.
                                                    if (password.length() > 0) preferencesEditor.remove("password");
                                                }

                                                // All queued writes are applied at once, before the
                                                // Preview screen is started.
                                                preferencesEditor.apply();

                                                //Show result
                                                Intent intent = new Intent(UploadToServer.this, Preview.class);
                                                // Preview receives the "master" object from the
                                                // preview response, not the one from the upload,
                                                // passed as a JSON string.
                                                intent.putExtra("master", response.getJSONObject("master").toString());
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                                // Finishing removes this screen, so going back from
                                                // Preview does not return to a finished upload.
                                                finish();
                                            }
                                        }
                                    };
                                    // The preview call starts from inside the upload listener, so
                                    // it runs only after a valid upload response.
                                    previewTask.execute();
                                }
                            }
                        };
                        // The task is built after its listener, so the listener can be attached
                        // before execute starts the transfer.
                        uploadTask = new UploadTask(AppUtils.buildApiUrl("upload", context), inputStream, AppUtils.getStoredToken(context), fileName);
                        uploadTask.listener = uploadListener;
                        uploadTask.execute();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
                break;
        }
        // super runs for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While an upload is in progress, back asks for confirmation instead of leaving right
        // away.
        if (isUploading) {
            MessageDialog messageDialog = new MessageDialog(context, R.style.MyDialogTheme);
            messageDialog.listener = new MessageDialog.DialogListener() {
                @Override
                public void onPositiveClick(Dialog dialog, View v) {
                    isUploading = false;
                    try {
                        //cancelation
                        if (uploadTask != null) {
                            // Each task's listener or callback is cleared before cancel(true), so
                            // the task no longer refers to this activity's handler.
                            uploadTask.listener = null;
                            uploadTask.cancel(true);
                        }
                        if (previewTask != null) {
                            previewTask.callback = null;
                            previewTask.cancel(true);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    dialog.dismiss();
                    // Starting a new instance of this activity and finishing the current one gives
                    // a fresh idle screen with default fields and a visible upload button.
                    Intent intent = new Intent(context, UploadToServer.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }

                @Override
                public void onNegativeClick(Dialog dialog, View v) {
                    dialog.dismiss();
                }

                @Override
                public void onNeutralClick(Dialog dialog, View v) {

                }
            };
            // The neutral label is empty and onNeutralClick does nothing, so only yes and no take
            // effect.
            messageDialog.showGenericDialog(
                    getResources().getString(R.string.cancel_upload),
                    getResources().getString(R.string.go_back_message),
                    getResources().getString(R.string.yes),
                    getResources().getString(R.string.no),
                    "",
                    true);
        } else finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_to_server6);

        //Create toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Hide back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        //Google Analytics
        Tracker mTracker = ((AnalyticsApplication) getApplication()).getTracker();
        // The screen name is set on the tracker before the screen-view hit is sent, so the hit
        // carries the activity title.
        mTracker.set("&cd", getResources().getString(R.string.title_activity_upload_to_server));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // context and activity are assigned before any listener that uses them is registered.
        context = this;
        activity = this;

        uploadingView = findViewById(R.id.tvUploading);
        uploadButton = findViewById(R.id.ibUpload);
        ImageButton uploadingButton = findViewById(R.id.ibUploading);
        tapView = findViewById(R.id.tvTap);
        percentageView = findViewById(R.id.tvPercentage);
        masteringView = findViewById(R.id.tvMastering);
        progressBar = findViewById(R.id.custom_progressBar);
        progressBar.setColor(getResources().getColor(R.color.colorPrimary_80));


        slogan1View = findViewById(R.id.tvSlogan1);
        slogan2View = findViewById(R.id.tvSlogan2);
        String appUrl = getResources().getString(R.string.app_url);


        // Read AnimationUtils from fade_out
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        //splash
        Animation fadeInDelayed = AnimationUtils.loadAnimation(this, R.anim.fade_in_delayed);
        Animation fadeInMid = AnimationUtils.loadAnimation(this, R.anim.fade_in_mid);
        Animation fadeInLarge = AnimationUtils.loadAnimation(this, R.anim.fade_in_large);

        // Each intro view gets its own fade-in resource. fadeOutAnimation is kept in a field so
        // onActivityResult can fade out the tap hint when an upload starts.
        slogan1View.startAnimation(fadeInDelayed);
        slogan2View.startAnimation(fadeInMid);
        tapView.startAnimation(fadeInLarge);

        //preferenceses
        preferences = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // Defaults apply when nothing is stored yet: no update required and an empty user id.
        updateRequired = preferences.getBoolean("update", false);
        userId = preferences.getString("user_id", "");
        String bearer = preferences.getString("bearer", "");

        // The user id goes onto Crashlytics reports even when it is the empty default.
        Crashlytics.setString("user_id", userId);
        try {
            // A NullPointerException from cookie setup is logged, and startup continues.
            AppUtils.initCookies(context);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // When an update is flagged, the rating prompt is skipped. The dialog offers Exit, which
        // finishes this activity, and Update, which opens the store page without dismissing the
        // dialog.
        if (updateRequired) {
            final Dialog updateDialog = new Dialog(context, R.style.MyDialogTheme);
            updateDialog.setContentView(R.layout.update_dialog);
            updateDialog.show();

            Button exitButton = updateDialog.findViewById(R.id.bExit);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exit
                    finish();
                }
            });

            Button updateButton = updateDialog.findViewById(R.id.bUpdate);
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Let's open the app in play store to update
                    final String appPackageName = getPackageName();
                    try {
                        // The market scheme is tried first. When no app handles it,
                        // ActivityNotFoundException falls back to the store's web page in a
                        // browser.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
        } else {
            // No update required, let's do the rating prompt
            RatingPrompt ratingPrompt = new RatingPrompt(this);
            ratingPrompt.launchThreshold = 5;
            ratingPrompt.daysThreshold = 3;
            ratingPrompt.eventThreshold = 10;
            ratingPrompt.remindThreshold = 10;
            ratingPrompt.debug = false;
            // This activity receives the prompt's choices, but its onRate, onLater and onNever
            // handlers do nothing.
            ratingPrompt.listener = this;
            ratingPrompt.message = getResources().getString(R.string.rate_message);
            ratingPrompt.title = getResources().getString(R.string.rate_title);
            ratingPrompt.yesLabel = getResources().getString(R.string.rate_yes);
            ratingPrompt.laterLabel = getResources().getString(R.string.rate_later);
            ratingPrompt.neverLabel = getResources().getString(R.string.rate_never);

            ratingPrompt.show();
        }

        //Start Button
        //On click listener
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is checked on every tap. Without it, the request uses code 3 and the
                // picker opens later from onRequestPermissionsResult; with it, a chooser opens
                // right away with code 1.
                int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) { // permission not granted
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                } else {
                    Intent intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Track"), 1);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_upload, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String menuH = "Main";

        Log.d("LorsaDex", menuH + "######" + "menu pressed");

        // Most items open their screen with the same fade transition; only logout and rate do
        // something different.
        if (item.getItemId() == R.id.faq) {
            startActivity(new Intent(this, Faq.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, About.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.my_masters) {
            startActivity(new Intent(this, MyMasters.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.upgrade) {
            startActivity(new Intent(this, Upgrade.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.my_account) {
            startActivity(new Intent(this, MyAccount.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.logout) {
            // Logout clears every key in "user_data", including the bearer token and user id. It
            // then opens Login and finishes this screen, so back cannot return here.
            SharedPreferences.Editor editor = getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.apply();
            startActivity(new Intent(this, Login.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        } else if (item.getItemId() == R.id.support) {
            startActivity(new Intent(this, Support.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.tos) {
            startActivity(new Intent(this, TermsOfService.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.dataPolicy) {
            startActivity(new Intent(this, DataPolicy.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.cookies) {
            startActivity(new Intent(this, CookiesPolicy.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.rate) {
            // Open the app's store page to rate it
            final String appPackageName = getPackageName();
            // Same fallback as the update dialog: the market scheme first, then the store's web
            // page if no app handles it.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
        // The superclass result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 3 is the storage request made from the upload button.
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // This picker starts without a chooser but uses the same code 1, so
                    // onActivityResult handles it as it handles the button's picker.
                    startActivityForResult(intent, 1);
                } else {
                    // On denial, an alert with the need_permissions text is shown. Nothing asks
                    // again until the upload button is tapped.
                    AlertDialogBuilder.AlertBuilder alertBuilder = AlertDialogBuilder.create();
                    alertBuilder.setActivity(activity);
                    alertBuilder.setText(getResources().getString(R.string.need_permissions));
                    alertBuilder.duration = -1;
                    alertBuilder.build().show();
                }
                return;
            }
        }
    }

    /**
     * The three RatingPrompt callbacks are empty, so nothing else happens whichever choice the
     * user makes.
     */
    @Override
    public void onRate() {

    }

    @Override
    public void onLater() {

    }

    @Override
    public void onNever() {

    }
}
