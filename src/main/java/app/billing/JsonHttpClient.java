/*
 * Sends a JSON object as an HTTPS POST and returns a two-element array: the status code as text,
 * then the response body. A bearer token header is added only when a token is given. The body
 * comes from the normal stream for 200 or 201 and from the error stream otherwise.
 */
package app.billing;

import android.webkit.CookieManager;

import app.account.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class JsonHttpClient {
	/**
	 * Performs blocking network I/O, allowing up to 30 seconds for connecting and 30 seconds for
	 * each read.
	 */
	public String[] postJson(String inURL, JSONObject jsonBody, String accessToken)
			throws IOException {

		// Both slots start as "" so lines can be appended with +=. An error status with no body
		// therefore returns, for example, {"404", ""}.
		String response[]= new String[]{"",""};

		URL url = new URL(inURL);
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		urlConnection.setReadTimeout(30000);		// 30 seconds
		urlConnection.setConnectTimeout(30000);	// 30 seconds
		urlConnection.setUseCaches(false);
		urlConnection.setRequestProperty("Content-Type", "application/json");
		if(accessToken != null)
			urlConnection.setRequestProperty("Authorization", "Bearer "+accessToken);
		urlConnection.setRequestProperty("Accept", "application/json");
		urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));

		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setRequestMethod("POST");

		urlConnection.connect();

		// The writer uses the platform default charset. Closing it flushes the whole JSON body,
		// which must happen before getResponseCode reads the status.
		BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));

		String parameters = jsonBody.toString();

		bufferedWriter.write(parameters);
		bufferedWriter.close();
		// The code is stored as decimal text, so the check below and callers compare strings such
		// as "200".
		response[0] = ""+urlConnection.getResponseCode();

		AppUtils.logDebug(JsonHttpClient.class.getName(), "Response Code:"+response[0]);

		BufferedReader in = null;

		// Only 200 and 201 count as success. Any other code reads the error stream, because
		// getInputStream throws for error statuses. A status without a body, such as 204, has no
		// error stream and leaves the body "".
		if (!response[0].equals("201") && !response[0].equals("200")) {
			if (urlConnection.getErrorStream() == null) {
				urlConnection.disconnect();
				return response;
			}
			in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
			String line ;
			// readLine drops line breaks, so a body split over three lines as {, "a":1 and } comes
			// back as {"a":1}. This stream is decoded with the platform default charset.
			while ((line = in.readLine()) != null) {
				response[1] += line ;
			}

		}else {
			// Read JSON response
			in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), Charset.forName("UTF-8")));
			String line;
			while ((line = in.readLine()) != null) {
				response[1] += line;
			}
		}

		in.close();
		urlConnection.disconnect();
		AppUtils.logDebug(JsonHttpClient.class.getName(), "Response Body:" + response[1]);

		CookieManager.getInstance().getCookie(inURL);

		return response;
	}
	
}
