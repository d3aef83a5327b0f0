/*
 * Runs one GET with an optional token off the UI thread using HttpFetcher, then hands the parsed
 * JSON object to a callback on the UI thread. onPreExecute shows the optional progress dialog as a
 * cancelable processing view, and doInBackground fetches and parses. onPostExecute or onCancelled
 * then dismisses the dialog. The callback field is public and is read only when the result
 * arrives.
 */
package app.billing;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;


public class GetJsonTask extends AsyncTask<String,String,JSONObject> {

    public String requestTag;
    public String url;
    public String token;
    public ResultCallback callback;
    public MessageDialog progressDialog;

    public interface ResultCallback {
        void onResult(JSONObject result) throws JSONException;
    }

    public GetJsonTask(String url,String requestTag,String token, MessageDialog progressDialog) {

        this.url = url;
        this.requestTag = requestTag;
        this.token = token;
        this.progressDialog = progressDialog;
    }

    @Override
    public JSONObject doInBackground(String... params) {

        HttpFetcher client = new HttpFetcher();

        JSONObject result = null;

        try {
            String[] response = client.fetch(url,token);
            if(response[1] != null && response[1].length() != 0){
                result = new JSONObject(response[1]);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return  result;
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
        // Both dismissal and delivery depend on callback being set. The callback must handle a
        // null result, and any JSONException it throws is logged instead of propagated.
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
