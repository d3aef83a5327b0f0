/*
 * Edits the tags of the master shown by the hosting Preview activity. The form is prefilled from
 * preview.masterInfo.meta. The image controls run a chain through onActivityResult: pick an image,
 * crop it square, then upload it. A successful upload stores the returned URL in both imageUrl and
 * meta.art. getTagValues collects the current text plus imageUrl for the caller to save. The host
 * activity must be a Preview, since onCreateView casts it.
 */
package app.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.squareup.picasso.Picasso;


import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import app.billing.UploadTask;

import lorsadex.app.Preview;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.alerts.dialog.AlertDialogBuilder;

public class TagEditorFragment extends Fragment {

    public ImageView imageView;
    public EditText songTitleInput;
    public EditText artistInput;
    public EditText albumInput;
    public EditText albumArtistInput;
    public EditText composerInput;
    public Preview preview;
    public FloatingActionButton imageFab;
    /**
     * Switches the floating button between picking a new image (false) and clearing the shown one
     * (true).
     */
    public Boolean imageSet = false;
    public Dialog upgradeDialog;
    public Uri imageUri;
    /**
     * Holds the art path as stored on the server: either the existing art loaded in onCreateView
     * or the URL returned by the last upload.
     */
    public String imageUrl = "";
    public String imageFileName;
    public UploadTask uploadTask;
    public Context themedContext;
    public Fragment thisFragment = this;
    public Activity activity;

    /**
     * Returns a fixed order: title, artist, album, album artist, composer, image URL. If the
     * inputs are not bound yet, the NullPointerException is logged, and fields not yet read stay
     * "".
     */
    public String[] getTagValues(){
        String songTitle = "";
        String artist = "";
        String album = "";
        String albumArtist = "";
        String composer = "";

        try{
            songTitle = songTitleInput.getText().toString();
            artist = artistInput.getText().toString();
            album = albumInput.getText().toString();
            albumArtist = albumArtistInput.getText().toString();
            composer = composerInput.getText().toString();
        } catch (NullPointerException e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return new String[]{songTitle, artist, album, albumArtist, composer, imageUrl};
    }

    public void uploadImage(){
        try {
            InputStream inputStream = null;
            // If the URI cannot be opened, the FileNotFoundException below is logged and no upload
            // starts.
            inputStream = getActivity().getContentResolver().openInputStream(imageUri);
            String url = AppUtils.buildApiUrl("upload-image", themedContext);
            String token = AppUtils.getStoredToken(themedContext);
            uploadTask = new UploadTask(url, inputStream, token, imageFileName + ".jpg");
            uploadTask.listener = new UploadTask.UploadListener() {

                @Override
                public void onProgress(Integer... values) {}

                @Override
                public void onUploaded(JSONObject result) throws JSONException {
                    // The URL goes into the shared meta as well as imageUrl, so a later save of
                    // masterInfo carries the new art; a "saved" alert confirms it.
                    if (ResponseValidator.isValidResponse(result, themedContext, activity)) {
                        imageUrl = result.getString("url");
                        preview.masterInfo.meta.art = imageUrl;
                        AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                        alert.setActivity(activity);
                        alert.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                        alert.setText(getResources().getString(R.string.saved));
                        alert.duration = 0;
                        alert.build().show();
                    }
                }
            };
            uploadTask.execute();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tags, container, false);
        // The cast ties this fragment to Preview; any other host throws ClassCastException here.
        preview = (Preview) getActivity();

        // Resources, API helpers and response validation all go through this themed context.
        themedContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        activity = getActivity();

        imageView = (ImageView) rootView.findViewById(R.id.image);
        songTitleInput = (EditText) rootView.findViewById(R.id.etSongTitle);
        artistInput = (EditText) rootView.findViewById(R.id.etArtist);
        albumInput = (EditText) rootView.findViewById(R.id.etAlbum);
        albumArtistInput = (EditText) rootView.findViewById(R.id.etAlbumArtist);
        composerInput = (EditText) rootView.findViewById(R.id.etComposer);

        upgradeDialog = new Dialog(getActivity(), R.style.MyDialogTheme);
        upgradeDialog.setContentView(R.layout.upgrade_dialog);

        TextView tvMessage = (TextView) upgradeDialog.findViewById(R.id.tvMessage);
        tvMessage.setText(R.string.upgrade_message_2);

        Button bUpgrade = (Button) upgradeDialog.findViewById(R.id.bUpgrade);
        Button bCancel = (Button) upgradeDialog.findViewById(R.id.bCancel);

        imageFab = (FloatingActionButton) rootView.findViewById(R.id.fabImage);


        imageFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!imageSet) {
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult under Crop.REQUEST_PICK.
                    thisFragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Crop.REQUEST_PICK);
                } else {
                    // Clearing only resets the picture and the button icon.
                    imageView.setImageResource(R.drawable.addpicture);
                    imageFab.setImageDrawable(getResources().getDrawable(R.drawable.addblacklite));
                    imageSet = false;
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Tapping the picture opens the picker only while no image is set; clearing is
                // done through the button.
                if(!imageSet) {
                    thisFragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Crop.REQUEST_PICK);
                }
            }
        });

        songTitleInput.setText(preview.masterInfo.meta.songName);
        artistInput.setText(preview.masterInfo.meta.artist);
        albumInput.setText(preview.masterInfo.meta.album);
        albumArtistInput.setText(preview.masterInfo.meta.albumArtist);
        composerInput.setText(preview.masterInfo.meta.composer);

        if(preview.masterInfo.meta.art.length() > 0){
            // The stored art path is relative, so it is prefixed with app_url before Picasso loads
            // it; imageUrl is seeded so getTagValues returns the existing art when it is left
            // unchanged.
            Picasso.get().load(themedContext.getResources().getString(R.string.app_url) + preview.masterInfo.meta.art).into(imageView, null);
            imageUrl = preview.masterInfo.meta.art;
        }
        return rootView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK){
            // Crop the picked image to a square before uploading it
            Uri croppedDestinationUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
            Intent cropIntent = new Intent();
            cropIntent.setData(data.getData());
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, croppedDestinationUri);
            cropIntent.putExtra("aspect_x", 1);
            cropIntent.putExtra("aspect_y", 1);
            // An explicit class target sends the crop to CropImageActivity, and the REQUEST_CROP
            // code routes its result to the branch below.
            cropIntent.setClass(getActivity(), CropImageActivity.class);
            thisFragment.startActivityForResult(cropIntent, Crop.REQUEST_CROP);
        } else if (requestCode == Crop.REQUEST_CROP) {

            if(resultCode == Activity.RESULT_OK) {
                imageFab.setImageDrawable(getResources().getDrawable(R.drawable.delete));
                imageSet = true;
                // The cropped file's URI comes back in the result extra; it is shown and uploaded
                // straight away.
                imageUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                imageView.setImageURI(imageUri);
                uploadImage();
            } else if (resultCode == Crop.RESULT_ERROR) {
                AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                alert.setActivity(getActivity());
                alert.setText(getResources().getString(R.string.something_went_wrong));
                alert.duration = 0;
                alert.build().show();
            }
        }
    }

    //Now when the user responds to the permissions requests, check the response.

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 3 is handled: a granted first permission starts the upload, and
            // anything else shows the need-permissions alert.
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    uploadImage();
                    Log.d("uploadFile", "Starting upload now");
                } else {

                    AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
                    alert.setActivity(getActivity());
                    alert.setText(getResources().getString(R.string.need_permissions));
                    alert.duration = 0;
                    alert.build().show();

                }
                return;
            }
        }
    }

}
