/*
 * Runs once at launch and hands off. It records the screen view and sets up cookies, then either
 * starts the init request or replaces itself with Login. The only state shared with onDestroy is
 * initTask, which stays null on the Login path, so onDestroy then has nothing to cancel.
 */
package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.account.AppUtils;
import app.billing.PostJsonTask;
import app.account.LoginResponseHandler;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

/**
 * The start screen. With a stored token it posts the app version to the init endpoint. Without one
 * it goes straight to Login.
 */
public class StartActivity extends AppCompatActivity {
    public Context context;
    public Activity activity;
    public String userId;
    public PostJsonTask initTask;
    public SharedPreferences preferences;
    /**
     * This stays 0 when the package lookup below fails, and 0 is then what is sent.
     */
    public int versionCode = 0;
    public Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        tracker = ((AnalyticsApplication) getApplication()).getTracker();
        // The view is reported under the short name "st" rather than a string resource.
        tracker.set("&cd" , "st");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        context = this;
        activity = this;
        // The default cookie handler is installed before initCookies, so the cookies go into this
        // manager.
        CookieHandler.setDefault(new CookieManager());
        AppUtils.initCookies(context);
        // The token is read here only to choose the path, and read again below for the request
        // itself.
        if (AppUtils.getStoredToken(context) != null) {
            preferences = getSharedPreferences("user_data", Context.MODE_PRIVATE);
            // An empty string stands for a missing user id, which the check below relies on.
            userId = preferences.getString("user_id", "");
            // Nothing is passed on when no user id is stored.
            if (userId.length() != 0) {
                // Pass the user id to the crash reporter as its user identifier
                Crashlytics.setUserIdentifier(userId);
            }
            try {
                // versionCode is the integer build number of this installed package, the value the
                // init request carries.
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                AppUtils.logDebug(getClass().getName(), "Version is " + versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            JSONObject initData = new JSONObject();
            try {
                // put declares JSONException, so it must be caught even though the key here is a
                // fixed string.
                initData.put("version", versionCode);
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            // The URL is built for the "init" action and the stored token is passed along; the
            // body holds only the version, e.g. {"version":42}.
            initTask = new PostJsonTask(AppUtils.buildApiUrl("init", context), initData, AppUtils.getStoredToken(context), null);
            // LoginResponseHandler receives the init result, so where the app goes next is decided
            // there.
            initTask.callback = new LoginResponseHandler(this);
            // execute runs only after the callback is set, so no result can arrive before a
            // handler is attached.
            initTask.execute();
        } else {
            // Without a token no request is made. Login replaces this screen.
            startActivity(new Intent(this, Login.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // finish removes the start screen, so Back from Login does not return to it.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        if (initTask != null) {
            // The callback is detached before cancelling, so a late init result has no handler
            // tied to this destroyed screen.
            initTask.callback = null;
            initTask.cancel(true);
        }
        super.onDestroy();
    }
}
