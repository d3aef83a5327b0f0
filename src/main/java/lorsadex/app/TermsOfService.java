package lorsadex.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import c.d.a.a.b.e_2;
import c.d.a.a.b.g_2;

/**
 * Terms of service screen: shows its layout with a toolbar and records the screen view.
 */
public class TermsOfService extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_service);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The NullPointerException from a missing support action bar is caught so the screen still
        // opens.
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }catch(NullPointerException e){
            e.printStackTrace();
            c.b.a.a_2.a(e);
        }

        //ANALYTICS
        AnalyticsApplication application    = (AnalyticsApplication) getApplication();
        g_2 mTracker                        = application.getTracker();
        // Passes this screen's title string to the tracker under the "&cd" key.
        mTracker.c("&cd", getResources().getString(R.string.title_activity_terms_of_service));
        mTracker.a(new e_2().a());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
