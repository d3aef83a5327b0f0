/*
 * Sends a JSON body to a URL off the UI thread through JsonHttpClient.postJson and hands the
 * parsed reply to a callback on the UI thread. It follows the same dialog and callback pattern as
 * GetJsonTask. The optional progress dialog is shown before the request and dismissed on
 * completion or cancellation.
 */
package app.billing;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;


public class PostJsonTask extends AsyncTask<String,String,JSONObject> {

    public String url;
    public String token;
    public PostResultCallback callback;
    public MessageDialog progressDialog;
    public JSONObject body;

    public interface PostResultCallback{
        void onResult(JSONObject result) throws JSONException;
    }

    public PostJsonTask(String url, JSONObject body,String token, MessageDialog progressDialog) {
        this.url = url;
        this.body = body;
        this.token = token;
        this.progressDialog = progressDialog;
    }

    @Override
    public JSONObject doInBackground(String... params) {

        JsonHttpClient client = new JsonHttpClient();

        try {
            String[] response = client.postJson(url,body,token);
            if(response[1] != null && response[1].length() != 0){
                return new JSONObject(response[1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return  null;
    }

    @Override
    public void onCancelled() {
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        super.onCancelled();
    }

    @Override
    public void onPostExecute(JSONObject result) {
        // Nothing runs without a callback, including the dialog dismissal. A null result reaches
        // the callback as is, and a JSONException it throws is logged, not propagated.
        if (callback != null) {
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            try {
                callback.onResult(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            progressDialog.showProcessing("",true);
        }
    }
}
