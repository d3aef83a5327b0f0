/*
 * The user picks an audio file, which is uploaded to the API's "upload" endpoint with the saved
 * bearer token. The returned master data is then posted to the "preview" endpoint, the returned
 * user data is saved to the "user_data" preferences, and the Preview activity is opened with the
 * master JSON. Control runs from the upload button to openAudioPicker, which uses permission
 * request 3 if needed and picker request 1. From onActivityResult it goes to UploadTask, with
 * progress drawn on the circle bar, then to PostJsonTask and its onResult. onAttach must run
 * first, because onCreateView builds the themed context from activity, and onStart puts the views
 * back into the upload state each time the fragment starts.
 */
package app.account;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.FileNotFoundException;
import java.io.InputStream;

import app.billing.PostJsonTask;
import app.billing.ProductCatalog;
import app.billing.UploadTask;
import lorsadex.app.CircleProgressBar;
import lorsadex.app.Main;
import lorsadex.app.Preview;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.alerts.dialog.AlertDialogBuilder;

public class UploadFragment extends Fragment {
    
    /**
     * resetViews is only forwarded as an extra on the picker intent. userDataSaved turns true once
     * a preview response has been accepted.
     */
    public boolean resetViews , userDataSaved;
    public Animation fadeOutAnimation , fadeInDelayedAnimation;
    public Context themedContext;
    public View v;
    public TextView sloganText1, sloganText2, tapText, uploadingText, percentageText, masteringText;
    public Uri selectedUri;
    public CircleProgressBar progressBar;
    public ImageButton uploadButton;
    public Activity activity;
    public JSONObject masterData;
    public Main mainActivity;
    public UploadTask uploadTask;
    public PostJsonTask previewTask;

    public UploadFragment(){
        // Both flags start false for every new instance.
        resetViews = false;
        userDataSaved = false;

    }

    @Override
    public void onPause() {
        AppUtils.logDebug("FragmentUpload", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        AppUtils.logDebug("FragmentUpload", "onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset the views to the initial upload state
        v.findViewById(R.id.pbMastering).setVisibility(View.GONE);
        masteringText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        uploadButton.setVisibility(View.VISIBLE);
        tapText.startAnimation(fadeInDelayedAnimation);
    }

    public void openAudioPicker(){
        // Request code 3 links the permission answer to onRequestPermissionsResult, and code 1
        // links the picked file to onActivityResult.
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        }else{
            Intent intent = new Intent();
            intent.setType("audio/*");
            // The extra travels with the picker intent; the result is handled only by its data
            // URI.
            intent.putExtra("resetViews", resetViews);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Track"), 1);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This relies on onAttach having set activity.
        themedContext = new ContextThemeWrapper(activity , R.style.AppTheme);
        inflater = inflater.cloneInContext(themedContext);
        v = inflater.inflate(R.layout.fragment_upload, container, false);
        uploadingText = v.findViewById(R.id.tvUploading);
        uploadButton = v.findViewById(R.id.ibUpload);
        ImageButton uploadingButton = v.findViewById(R.id.ibUploading);
        tapText = v.findViewById(R.id.tvTap);
        percentageText = v.findViewById(R.id.tvPercentage);
        progressBar = v.findViewById(R.id.custom_progressBar);
        masteringText = v.findViewById(R.id.tvMastering);
        progressBar.setColor(getResources().getColor(R.color.colorPrimary_80));

        sloganText1 = v.findViewById(R.id.tvSlogan1);

        sloganText2 = v.findViewById(R.id.tvSlogan2);
        String url = getString(R.string.app_url);

        fadeOutAnimation = AnimationUtils.loadAnimation(themedContext, R.anim.fade_out);
        fadeInDelayedAnimation =  AnimationUtils.loadAnimation(themedContext, R.anim.fade_in_delayed);
        Animation animFadeInMid =  AnimationUtils.loadAnimation(themedContext, R.anim.fade_in_mid);
        Animation animFadeInLarge =  AnimationUtils.loadAnimation(themedContext, R.anim.fade_in_large);
        // The slogans and the tap hint use three different fade-in animations, so they appear one
        // after another.
        sloganText1.startAnimation(fadeInDelayedAnimation);
        sloganText2.startAnimation(animFadeInMid);
        tapText.startAnimation(animFadeInLarge);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAudioPicker();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must be a Main, since the upload flow later reads mainActivity.resumed. A
            // wrong host fails here with its description.
            mainActivity = (Main) context;
            activity = (Activity)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " Not MainActivity class instance");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Cancelled picks and other request codes are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            selectedUri = resultData.getData();
            InputStream input;
            String name;
            try {
                // The stream is opened before any view changes. A FileNotFoundException therefore
                // skips both the UI switch and the upload and is only logged.
                input = themedContext.getContentResolver().openInputStream(selectedUri);
                name = AppUtils.getFileName(selectedUri, themedContext);
                //Hide tap text
                tapText.startAnimation(fadeOutAnimation);
                //Show upload progress
                uploadingText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress((float) 0);
                percentageText.setText("0%");
                percentageText.setVisibility(View.VISIBLE);
                uploadButton.setVisibility(View.INVISIBLE);
                // The upload gets the endpoint URL, the open stream, the saved token, which is
                // null if none was stored, and the display name, which may be null.
                uploadTask = new UploadTask(AppUtils.buildApiUrl("upload", themedContext), input, AppUtils.getStoredToken(themedContext), name);
                uploadTask.listener = new UploadTask.UploadListener() {
                    @Override
                    public void onUploaded(JSONObject masterJson) throws JSONException {

                        // The flow continues only if ResponseValidator accepts the reply;
                        // otherwise this listener does nothing more.
                        if(ResponseValidator.isValidResponse(masterJson,themedContext,activity)){
                            // A reply without a "master" object throws JSONException, which leaves
                            // through onUploaded's throws clause before the mastering views are
                            // shown.
                            masterData = masterJson.getJSONObject("master");
                            uploadingText.setVisibility(View.GONE);
                            percentageText.setVisibility(View.GONE);
                            v.findViewById(R.id.pbMastering).setVisibility(View.VISIBLE);
                            masteringText.setVisibility(View.VISIBLE);
                            // The master data from the upload becomes the body of the preview
                            // request, sent with the same saved token.
                            previewTask = new PostJsonTask(AppUtils.buildApiUrl("preview", themedContext), masterData , AppUtils.getStoredToken(themedContext),null);
                            previewTask.callback = new PostJsonTask.PostResultCallback() {
                                @Override
                                public void onResult(JSONObject result) throws JSONException {
                                    // Every field below is read from "user_data", so a validated
                                    // reply without that object throws JSONException before
                                    // anything is saved.
                                    if(ResponseValidator.isValidResponse(result,themedContext,activity)){
                                        userDataSaved = true;
                                        JSONObject userData = result.getJSONObject("user_data");
                                        SharedPreferences userPrefs = themedContext.getSharedPreferences("user_data", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor dataEditPrefs = userPrefs.edit();

                                        // Keys are applied in order and empty strings are skipped,
                                        // so an existing saved value is kept when the server sends
                                        // an empty one.
                                        if(userData.has("user_id")){
                                            String userId = userData.getString("user_id");
                                            if(userId.length() > 0){
                                                dataEditPrefs.putString("user_id", userId);
                                            }
                                        }

                                        if(userData.has("user_nicename")){
                                            String userNicename = userData.getString("user_nicename");
                                            if(userNicename.length() > 0){
                                                dataEditPrefs.putString("username", userNicename);
                                            }
                                        }

                                        // "username" is checked after "user_nicename" and both
                                        // write the "username" preference, so the plain username
                                        // wins when both are present.
                                        if(userData.has("username")){
                                            String userName = userData.getString("username");
                                            if(userName.length() > 0){
                                                dataEditPrefs.putString("username", userName);
                                            }
                                        }

                                        if(userData.has("user_email")){
                                            String email = userData.getString("user_email");
                                            if(email.length() > 0){
                                                dataEditPrefs.putString("email", email);
                                            }
                                        }

                                        // In the same way, "email" overrides "user_email" when
                                        // both are non-empty.
                                        if(userData.has("email")){
                                            String email = userData.getString("email");
                                            if(email.length() > 0){
                                                dataEditPrefs.putString("email", email);
                                            }
                                        }

                                        // A new token replaces the bearer that getStoredToken
                                        // returns for later requests.
                                        if(userData.has("token")){
                                            String token = userData.getString("token");
                                            if(token.length() > 0){
                                                dataEditPrefs.putString("bearer", token);
                                            }
                                        }

                                        if(userData.has("prices")){
                                            // The catalog is built from the whole user data object
                                            // whenever it has prices.
                                            ProductCatalog productCatalog = new ProductCatalog(userData, themedContext);
                                        }

                                        if(userData.has("update")){
                                            // getBoolean throws JSONException when the value is
                                            // neither a boolean nor "true" or "false".
                                            boolean shouldUpdate = userData.getBoolean("update");
                                            dataEditPrefs.putBoolean("update", shouldUpdate);
                                            AppUtils.logDebug(null, "Update is: "+shouldUpdate);
                                        }

                                        // A non-empty password in the reply removes any saved
                                        // "password" entry instead of storing it.
                                        if(userData.has("password")){
                                            String password = userData.getString("password");
                                            if(password.length() > 0){
                                                dataEditPrefs.remove("password");
                                            }
                                        }
                                        // All edits go in one batch, and apply writes them in the
                                        // background.
                                        dataEditPrefs.apply();
                                        masteringText.setVisibility(View.GONE);
                                        v.findViewById(R.id.pbMastering).setVisibility(View.GONE);
                                        // Preview opens only while Main reports it is resumed. A
                                        // reply that arrives when it is not leaves the saved
                                        // preferences but does not keep this preview result
                                        // anywhere.
                                        if(mainActivity.resumed){
                                            Intent resultIntent = new Intent(themedContext, Preview.class);
                                            // The master object from the preview reply is passed
                                            // as a JSON string extra.
                                            resultIntent.putExtra("master", result.getJSONObject("master").toString());
                                            startActivity(resultIntent);
                                        }

                                    }
                                }
                            };
                            previewTask.execute();
                        }

                    }

                    @Override
                    public void onProgress(Integer... values) {
                        // The first value is used as a percentage, which matches the progress bar
                        // maximum of 100.
                        progressBar.setProgress(values[0]);
                        percentageText.setText(values[0] + "%");
                    }
                };
                uploadTask.execute();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the audio-permission request code is handled; any other code falls through and
        // nothing happens.
        switch (requestCode) {
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After the grant the picker opens straight away, without a chooser or the
                    // resetViews extra, but still with request code 1 so onActivityResult handles
                    // the pick.
                    Intent intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, 1);
                } else {
                    // Permission denied: show an alert.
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
}
