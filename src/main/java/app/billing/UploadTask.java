/*
 * Uploads one input stream over HTTPS as a one-part multipart/form-data POST on a background
 * thread. Percentage progress and the parsed JSON reply go to an optional listener. doInBackground
 * writes the part header, copies the stream in 8 KiB pieces, closes the form and reads the reply.
 * The UI-thread callbacks then forward progress and the result, so listener must be set before
 * execution for any callback to reach it.
 */
package app.billing;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;


public class UploadTask extends AsyncTask {

    public String url;
    public String token;
    public String fileName;
    /**
     * The caller supplies this stream. It is closed here only when the copy finishes without
     * cancellation or an earlier exception.
     */
    public InputStream fileStream;

    public UploadListener listener;

    public UploadTask(String url, InputStream stream, String token, String fileName) {

        this.url = url;
        this.fileStream = stream;
        this.token = token;
        this.fileName = fileName;

    }

    /**
     * onProgress runs on the UI thread with one percentage. onUploaded receives null when the
     * upload failed, was cancelled mid-run, came back empty or did not parse as JSON.
     */
    public interface UploadListener {
        public void onProgress(Integer... percent);
        public void onUploaded(JSONObject location) throws JSONException;
    }

    public final void logMessage(String msg){
        Log.d("AudioApp", "JSONRequest######"+msg);
    }

    @Override
    public Object doInBackground(Object[] objects) {
        HttpsURLConnection connection = null;
        DataOutputStream dos = null;

        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        // Must match the boundary in the Content-Type header. The closing delimiter adds "--" on
        // both sides: "--*****--".
        final String boundary = "*****";
        int bytesRead, bufferSize, totalBytes;
        byte[] buffer;
        int maxBufferSize = 8 * 1024;

        try {

            URL restUrl = new URL(url);
            connection = (HttpsURLConnection) restUrl.openConnection();

            // A chunk length of -1 selects the default chunk size, so the body streams without a
            // known length instead of being buffered whole.
            connection.setChunkedStreamingMode(-1);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            if(this.token != null)
                connection.setRequestProperty("Authorization", "Bearer "+this.token);

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data;" + "boundary=" + boundary);
            connection.setRequestProperty("uploadFile", this.fileName);
            connection.setRequestProperty("Accept", "application/json");

            dos = new DataOutputStream(connection.getOutputStream());
            // The part header is the opening delimiter, then Content-Disposition naming the file,
            // then an empty line before the raw bytes.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadFile\";"
                    + "filename=\"" + this.fileName + "\"" + lineEnd);
            dos.writeBytes(lineEnd);

            // available() is the percentage denominator. A stream that reports 0 is still sent
            // whole, without progress.
            totalBytes = this.fileStream.available();

            // create a buffer of maximum size
            bufferSize = maxBufferSize;
            buffer = new byte[bufferSize];

            Log.d("uploadFile", "Starting Sending Content");

            int totalSent = 0;

            // read file and write it into form...
            while ((bytesRead = this.fileStream.read(buffer, 0, bufferSize))>0 && !isCancelled()) {

                dos.write(buffer, 0, bytesRead);
                totalSent += bytesRead;

                if (totalBytes > 0) {
                    // long arithmetic keeps 100 * totalSent from overflowing int on large files;
                    // for example, 4096 of 16384 bytes gives 25.
                    publishProgress(new Integer[]{(int)((100L * totalSent)/ totalBytes)});

                    logMessage("Percentage = "+((100L * totalSent)/ totalBytes));
                }
            }

            // A cancelled upload skips the closing boundary and the reply, and the method returns
            // null.
            if(!isCancelled()) {
                // send multipart form data necesssary after file data...
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                // close streams
                this.fileStream.close();
                dos.flush();
                dos.close();

                // For an error status getInputStream throws IOException, which the catch below
                // turns into a null result.
                InputStream responseStream = connection.getInputStream();

                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
                String line = "";
                StringBuilder stringBuilder = new StringBuilder();
                while((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                String response = stringBuilder.toString();
                responseStream.close();

                Log.d("uploadFile", "Response is " + stringBuilder);

                // Records the raw reply as a Crashlytics key so it appears with later crash
                // reports.
                Crashlytics.setString("response",response);

                // An empty reply returns null instead of reaching the JSONObject constructor.
                if (response.length() != 0) {

                    return new JSONObject(response);
                }

            }

        }catch(JSONException e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }catch (IOException e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return null;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
    }

    @Override
    public void onPostExecute(Object o) {
        // The cast holds because doInBackground returns only a JSONObject or null.
        JSONObject object = (JSONObject) o;

        if (listener!=null)
            try {
                listener.onUploaded(object);
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(Object[] progress) {
        // publishProgress is given an Integer array, so this cast matches. Each update carries one
        // percentage.
        Integer[] result = (Integer[])progress;
        if (listener != null)
            listener.onProgress(result);
    }
}
