/*
 * Static text page that shows pageLayout with an Up-enabled toolbar and reports a screen view
 * named by pageTitle.
 */
package lorsadex.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

public class TermsOfService extends AppCompatActivity {
    /** The page's layout and title; the other text pages (Faq, CookiesPolicy, DataPolicy) set their own. */
    public int pageLayout = R.layout.activity_terms_of_service;
    public int pageTitle = R.string.title_activity_terms_of_service;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pageLayout is read here, so it has to hold its value before onCreate runs; the toolbar
        // looked up next comes from this layout.
        setContentView(pageLayout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }catch(NullPointerException e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        //ANALYTICS
        AnalyticsApplication application    = (AnalyticsApplication) getApplication();
        Tracker mTracker                        = application.getTracker();
        // pageTitle doubles as the analytics screen name, resolved to the current locale's string.
        mTracker.set("&cd", getResources().getString(pageTitle));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
