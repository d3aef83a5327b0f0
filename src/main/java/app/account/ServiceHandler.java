package app.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;
import com.crashlytics.android.Crashlytics;

public class ServiceHandler {

    public String bearerToken = null;

    /**
     * Sends a GET request to the given url and returns the response code and the response body
     * as strings
     *
     * @param endpoint the full request url
     * @param context  context supplied by view for storage access
     * @param activity activity supplied by view for error response
     * @return Array containing response code and json body
     */
    public String[] request(String endpoint, Context context, Activity activity) {
        // Both slots start empty. On any exception the caller gets an empty code, or a code with a
        // partial body, so an empty code must be expected.
        String[] response = new String[]{"", ""};
        SharedPreferences storedData = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        try {
            URL url = new URL(endpoint);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // 30000 ms = 30 s each for connecting and for each read.
            connection.setReadTimeout(30000 /* milliseconds */);
            connection.setConnectTimeout(30000 /* milliseconds */);
            connection.setUseCaches(false);
            connection.setDoInput(true);

            // The token comes from "user_data"; after logout clears it, requests go without
            // authorization.
            if (storedData.contains("bearer")) {
                bearerToken = storedData.getString("bearer", "");
                connection.setRequestProperty(
                        "Authorization",
                        "Bearer " + bearerToken);
                log("Bearer is set");
            } else {
                log("No bearer Sent");
            }

            connection.setRequestMethod("GET");
            connection.connect();
            response[0] = connection.getResponseCode() + "";
            log("Response Code:" + response[0]);
            BufferedReader reader;
            // Only 200 and 201 read the normal stream, decoded as UTF-8. Every other code reads
            // the error stream with the platform default charset.
            if (response[0].equals("201") || response[0].equals("200")) {
                reader = new BufferedReader(
                        new InputStreamReader(
                                connection.getInputStream(),
                                Charset.forName("UTF-8")
                        )
                );
            } else {
                // getErrorStream() returns null when there is no error body; the resulting
                // exception lands in the catch below.
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so line breaks in the body are dropped.
                response[1] += line;
            }
            reader.close();
            connection.disconnect();
            log("Response Body:" + response[1]);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            // The catch covers every exception, so any failure above shows the generic error
            // message through ErrorToastTask.
            new Thread(new ErrorToastTask(this, activity, context)).start();
        }
        return response;
    }

    public final void log(String text) {
        Log.d("MyApp", "ServiceHandler######" + text);
    }
}
