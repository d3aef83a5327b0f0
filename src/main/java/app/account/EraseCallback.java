/*
 * Handles the server's answer to an erase request sent by MastersFragment.eraseMaster. A valid
 * response removes the master from the adapter on the UI thread and shows an erased alert. Whether
 * or not the response is valid, the confirmation dialog is closed afterwards if it is still
 * showing.
 */
package app.account;

import android.app.Dialog;

import app.billing.PostJsonTask;

import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import com.alerts.dialog.AlertDialogBuilder;


public class EraseCallback implements PostJsonTask.PostResultCallback {

    public final Dialog dialog;
    public final MastersFragment fragment;
    public final Master master;

    public EraseCallback(MastersFragment fragment, Master master, Dialog dialog) {
        this.fragment = fragment;
        this.master = master;
        this.dialog = dialog;
    }

    @Override
    public void onResult(JSONObject result) throws JSONException {

        // On an invalid response the row stays in the list; ResponseValidator decides what counts
        // as valid.
        if (ResponseValidator.isValidResponse(result, fragment.context, fragment.activity)) {
            fragment.activity.runOnUiThread(new RemoveMasterRunnable(this));
            AlertDialogBuilder.AlertBuilder alert = AlertDialogBuilder.create();
            alert.setActivity(fragment.activity);
            alert.setBackgroundColor(fragment.getResources().getColor(R.color.colorPrimary_80));
            alert.textResId = 0;
            alert.text = "Master Erased";
            alert.duration = -1;
            alert.build().show();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
