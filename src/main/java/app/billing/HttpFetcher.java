/*
 * Performs one blocking HTTPS GET, with a bearer token when one is given. It returns a two-element
 * array holding the status code as text and the body as text. Because the call blocks, callers
 * such as GetJsonTask run it off the UI thread.
 */
package app.billing;

import android.webkit.CookieManager;

import app.account.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

public class HttpFetcher {

    /* Sends HTTPS GET requests; fetch returns the response code and the response body */
    public HttpFetcher() {

    }


    public String[] fetch(String url, String token) throws IOException{

        InputStream inputStream;
        // Both slots start as "", so the caller gets non-null strings even when no body is read.
        String[] response = { "", "" };

        URL webPage = new URL(url);

        // The cast requires an https URL; an http URL opens a connection of another type, and the
        // cast throws ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) webPage.openConnection();

        // Thirty seconds for connecting and thirty for each read; a timeout reaches the caller as
        // an IOException.
        connection.setReadTimeout(30000);
        connection.setConnectTimeout(30000);
        connection.setUseCaches(false);
        connection.setDoInput(true);

        // A null token sends no Authorization header.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        connection.setRequestMethod("GET");
        connection.connect();

        // Kept as text, e.g. 404 becomes "404", which is why the checks below compare strings.
        response[0] = "" + connection.getResponseCode();
        AppUtils.logDebug(HttpFetcher.class.getName(), "Response Code:" + response[0]);
        BufferedReader reader;

        if(response[0].equals("201") || response[0].equals("200")){
            inputStream = connection.getInputStream();
            // Success bodies are decoded as UTF-8. Error bodies use the platform default
            // charset.
            reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            String line;
            // readLine drops line breaks, so a body of "{\n}" comes back as "{}"; JSON parsing is
            // unaffected.
            while ((line = reader.readLine()) != null){
                response[1] = response[1] + line;
            }
            reader.close();
        } else if ((inputStream = connection.getErrorStream()) != null) {
            // A status without a body, such as 204, has no error stream and leaves the body "".
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null){
                response[1] = response[1] + line;
            }
            reader.close();
        }
        connection.disconnect();

        AppUtils.logDebug(HttpFetcher.class.getName(), "Response Body:" + response[1]);
        CookieManager.getInstance().getCookie(url);

        return response;
    }
}
