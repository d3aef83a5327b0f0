/*
 * Sends one JSON POST over HTTPS and returns the status code and response body as two strings. The
 * bearer token stored in the user_data preferences is attached when present. Any failure is logged
 * and reported through ConnectionErrorPoster, which shows a connection-problem alert on the UI
 * thread.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;

public class ServiceHandler2 {

    /**
     * Last token read from preferences; stays null until a request finds one.
     */
    public String bearerToken = null;

    /**
     * Returns the code text and the body text, for example 201 and the JSON body; both stay empty
     * if the request fails before a response, and whatever was filled before a failure is kept.
     */
    public String[] sendRequest(String send_url, JSONObject requestBody, Context context, final Activity activity) {
        String[] result = new String[2];
        result[0] = "";
        result[1] = "";
        SharedPreferences sharedPref = context.getSharedPreferences(
                "user_data", Context.MODE_PRIVATE);
        try {
            URL url = new URL(send_url);
            // The cast needs an https URL; any other scheme throws here and takes the error path.
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json");
            if (sharedPref.contains("bearer")) {
                bearerToken = sharedPref.getString("bearer", "");
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
                logDebug("Bearer: set");
            }
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-agent", System.getProperty("http.agent"));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.connect();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));

            writer.write(requestBody.toString());
            writer.close();

            String line;
            // Appending the int to the empty string gives its decimal text, such as 404.
            result[0] += conn.getResponseCode();
            logDebug("Response Code:" + result[0]);
            // Only 200 and 201 read the normal stream, decoded as UTF-8. Other codes read the
            // error stream with the default charset.
            if (result[0].equals("201") || result[0].equals("200")) {
                //Receive the response from the server
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), Charset.forName("UTF-8")));
                // readLine drops line breaks, so a multi-line body is joined into one line with
                // nothing between the parts.
                while ((line = in.readLine()) != null) {
                    result[1] += line;
                }
                in.close();
            } else {
                //Receive the response from the server
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                while ((line = in.readLine()) != null) {
                    result[1] += line;
                }
                in.close();
            }
            conn.disconnect();
            logDebug("Response Body:" + result[1]);
            CookieManager manager = CookieManager.getInstance();
            manager.getCookie(send_url);

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            new Thread(new ConnectionErrorPoster(this, activity, context)).start();
        }
        return result;
    }

    /**
     * Logs at debug level under one tag with a fixed prefix before the message.
     */
    public final void logDebug(String msg) {
        Log.d("MyApp", "ServiceHandler######" + msg);
    }
}
