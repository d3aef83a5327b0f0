package app.account;

import android.app.Dialog;

import app.billing.PostJsonTask;

import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import c.f.a.b_2;

/**
 * Handles the delete response for one master.
 */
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

        if (c.d.a.a.e.l.s.a_2.a(result, fragment.context, fragment.activity)) {
            // The adapter change is posted with runOnUiThread so it runs on the main thread
            // whichever thread delivers onResult.
            fragment.activity.runOnUiThread(new RemoveMasterRunnable(this));
            b_2.a_2 ab = b_2.a();
            ab.a(fragment.activity);
            ab.a(fragment.getResources().getColor(R.color.colorPrimary_80));
            ab.e = 0;
            ab.d = "Master Erased";
            ab.c_4 = -1;
            ab.a().g();
        }

        // The confirmation dialog is dismissed whether or not the result check passed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
