/*
 * Static helpers shared by the fragments: they resolve a picked file's display name, set up
 * process-wide cookie handling and HTTP authentication, read the saved bearer token and build API
 * endpoint URLs from the app_url resource. initCookies has to run before the app's java.net
 * requests so that they share cookies with the WebView store through WebCookieManager. The token
 * that getStoredToken reads is the one UploadFragment writes under the "bearer" key in the
 * "user_data" preferences.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.PasswordAuthentication;

import lorsadex.app.R;
import com.crashlytics.android.Crashlytics;

public class AppUtils {

    public AppUtils() {

    }

    /**
     * A "file" URI yields its last path segment and a "content" URI yields the provider's
     * DISPLAY_NAME column; any other scheme yields null. A null Uri or null scheme throws
     * NullPointerException inside the try, which is logged to Crashlytics and turned into a null
     * result.
     */
    public static String getFileName(Uri uri, Context context){
        String result = null;
        try{
            if (uri.getScheme().equals("file")) {
                result = uri.getLastPathSegment();
            } else if (uri.getScheme().equals("content")) {
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }catch(NullPointerException e){
            e.printStackTrace();
            Crashlytics.logException(e);
            result = null;
        }
        return result;
    }

    /**
     * Replaces the JVM-wide default CookieHandler and Authenticator, so the effect reaches every
     * HttpURLConnection in the process, and calling this again swaps in new instances.
     */
    public static void initCookies(Context context){
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieHandler.setDefault(new WebCookieManager(CookiePolicy.ACCEPT_ALL));

        // The credentials go only to the app's own host.
        final String appHost = Uri.parse(context.getString(R.string.app_url)).getHost();
        Authenticator.setDefault(new Authenticator() {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                // When getRequestingHost returns null, equalsIgnoreCase gives false, so no
                // credentials are supplied.
                if (!appHost.equalsIgnoreCase(getRequestingHost())) return null;
                return new PasswordAuthentication("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET".toCharArray());
            }
        });
    }

    /**
     * Returns null rather than an empty string when no token was ever saved, so callers can tell
     * the two cases apart.
     */
    public static String getStoredToken(Context c){
        SharedPreferences sharedPref = c.getSharedPreferences("user_data",Context.MODE_PRIVATE);
        if(sharedPref.contains("bearer")){
            return sharedPref.getString("bearer" , "");
        }
        return null;
    }

    /**
     * With action "upload" the result is app_url followed by "/wp-json/master/upload/", and any
     * trailing slash already in app_url is kept.
     */
    public static String buildApiUrl(String action,Context c){
        return c.getResources().getString(R.string.app_url)+"/wp-json/master/"+action+"/";
    }

    /**
     * A null className is logged as "UnknownClass", and a null message is concatenated as the text
     * "null".
     */
    public static void logDebug(String className, String message){
        if(className != null){
            Log.d("AppLog" , className+"######"+message);
        }else{
            Log.d("AppLog" , "UnknownClass######"+message);
        }
    }
}
