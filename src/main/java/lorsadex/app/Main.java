/*
 * Main screen after sign-in. One container hosts an UploadFragment, AccountFragment and
 * MastersFragment, and a bottom navigation bar and toolbar menu switch between them. onCreate
 * reads the "update" flag that Login stored in "user_data". When it is true, a dialog offers to
 * close the screen or open the store listing. Otherwise a rating prompt is configured and shown.
 * The three fragments are created once and reused on every tab switch, and the toolbar menu's
 * ungrouped items are enabled only on the upload tab. onResume sends the user to the masters tab
 * after the upload fragment reports saved user data.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.account.AccountFragment;
import app.account.AppUtils;
import app.account.MastersFragment;
import app.account.RatingPrompt;
import app.account.UploadFragment;
import com.crashlytics.android.Crashlytics;

/**
 * Implements the rating listener, but the three callbacks at the end are empty, so rating choices
 * have no effect in this class.
 */
public class Main extends AppCompatActivity implements RatingPrompt.RatingPromptListener {

    public FragmentManager fragmentManager;
    public UploadFragment mainFragment;
    public AccountFragment accountFragment;
    public MastersFragment mastersFragment;
    public BottomNavigationView bottomNavigation;
    /**
     * True between onResume and onPause; it is set to true in onCreate as well.
     */
    public boolean resumed;
    public TextView toolbarTitle;
    public Context context;
    /**
     * Set in onCreateOptionsMenu and used by navigationListener to enable or disable the menu, so
     * tab switches depend on the menu having been created.
     */
    public Menu optionsMenu;
    public Boolean updateRequired;
    public Toolbar toolbar;
    public SharedPreferences prefs;

    /**
     * The fragments are created once per activity instance; every later tab switch reuses these
     * same objects, so each keeps its fields between switches.
     */
    public Main() {
        mainFragment = new UploadFragment();
        accountFragment = new AccountFragment();
        mastersFragment = new MastersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() can return null; the exception is caught and logged to
        // Crashlytics, and only the title setting is skipped.
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        Tracker tracker = ((AnalyticsApplication)this.getApplication()).getTracker();
        tracker.set("&cd", getResources().getString(R.string.title_activity_upload_to_server));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        prefs = getSharedPreferences("user_data", Activity.MODE_PRIVATE);
        // Defaults to false when the key is absent, for example right after logout has cleared
        // "user_data".
        updateRequired = prefs.getBoolean("update", false);

        context = this;
        resumed = true;
        fragmentManager = getSupportFragmentManager();
        toolbarTitle = findViewById(R.id.toolbar_title);
        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        // The upload tab is the base of the container; the other tabs go over it on the back stack.
        fragmentManager.beginTransaction().add(R.id.main_container, mainFragment, "main").commit();

        if (updateRequired) {
            // The update dialog replaces the rating prompt entirely; it has exactly two buttons
            // wired, Exit and Update.
            Dialog dialog = new Dialog(context, R.style.MyDialogTheme);
            dialog.setContentView(R.layout.update_dialog);
            dialog.show();

            Button exit = dialog.findViewById(R.id.bExit);
            exit.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exit finishes Main itself, not just the dialog.
                    finish();
                }
            });

            Button update = dialog.findViewById(R.id.bUpdate);
            update.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appPackageName = getPackageName();
                    try {
                        // The market: scheme opens the store app. If no app handles it,
                        // ActivityNotFoundException triggers the web URL for the same package.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
        } else {
            // The prompt is only built when no update is required. Its thresholds are plain values
            // handed to RatingPrompt, and show() is called after all labels are set.
            RatingPrompt ratingPrompt = new RatingPrompt(this);
            ratingPrompt.launchThreshold = 5;
            ratingPrompt.daysThreshold = 3;
            ratingPrompt.eventThreshold = 10;
            ratingPrompt.remindThreshold = 10;
            ratingPrompt.debug = false;
            ratingPrompt.listener = this;

            ratingPrompt.message = getResources().getString(R.string.rate_message);
            ratingPrompt.title = getResources().getString(R.string.rate_title);
            ratingPrompt.yesLabel = getResources().getString(R.string.rate_yes);
            ratingPrompt.laterLabel = getResources().getString(R.string.rate_later);
            ratingPrompt.neverLabel = getResources().getString(R.string.rate_never);

            ratingPrompt.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored for navigationListener, which toggles the menu's ungrouped items per tab.
        optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_upload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppUtils.logDebug("On options Item Selected: ", String.valueOf(item.getItemId()));
        switch (item.getItemId()) {
            // Logout clears both "user_data" and "subscription", then opens Login, which clears
            // "user_data" again on create.
            case R.id.logout:
                SharedPreferences prefs = context.getSharedPreferences("user_data", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.apply();
                SharedPreferences.Editor subscriptionEditor = context.getSharedPreferences("subscription", Activity.MODE_PRIVATE).edit();
                subscriptionEditor.clear();
                subscriptionEditor.apply();
                Intent loginIntent = new Intent(context, Login.class);
                startActivity(loginIntent);
                Main.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                Main.this.finish();
                break;
            case R.id.cookies:
                Intent cookies = new Intent(context, CookiesPolicy.class);
                startActivity(cookies);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.faq:
                Intent faq = new Intent(context, Faq.class);
                startActivity(faq);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.dataPolicy:
                Intent dataPolicy = new Intent(context, DataPolicy.class);
                startActivity(dataPolicy);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.support:
                Intent support = new Intent(context, Support.class);
                startActivity(support);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.about:
                Intent about = new Intent(context, About.class);
                startActivity(about);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.tos:
                Intent tos = new Intent(context, TermsOfService.class);
                startActivity(tos);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.rate:
                // Same store-then-web fallback as the update dialog.
                String appPackageName = context.getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
            // menu_upload is shared with UploadToServer: here these items go to the tabs and Upgrade.
            case R.id.my_masters:
                bottomNavigation.setSelectedItemId(R.id.nav_my_masters);
                break;
            case R.id.my_account:
                bottomNavigation.setSelectedItemId(R.id.nav_my_account);
                break;
            case R.id.upgrade:
                startActivity(new Intent(context, Upgrade.class));
                break;
            // Selecting the upload tab runs navigationListener, which restores the "main" fragment
            // before the picker is opened on it. After the block the case falls through to
            // default, which only breaks.
            case R.id.upload:
                bottomNavigation.setSelectedItemId(R.id.nav_main);
            {
                if(fragmentManager.findFragmentByTag("main") != null) {
                    mainFragment = (UploadFragment) fragmentManager.findFragmentByTag("main");
                    mainFragment.openAudioPicker();
                }
            }
            default:
                break;
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning true marks the tapped item as selected in the bar; false for an unknown id leaves
     * the selection unchanged.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.nav_main:
                    // Menu.NONE is group id 0, which covers the menu items declared without a
                    // group.
                    optionsMenu.setGroupEnabled(Menu.NONE, true);
                    toolbarTitle.setVisibility(View.GONE);
                    // Popping with a null name and the inclusive flag undoes every back-stack
                    // entry, back to the upload fragment added in onCreate.
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // A tab put over it without the back stack (account to masters) is not undone by the pop.
                    fragmentManager.beginTransaction().replace(R.id.main_container, mainFragment, "main").commitAllowingStateLoss();
                    return true;

                case R.id.nav_my_account:
                    optionsMenu.setGroupEnabled(Menu.NONE, false);
                    toolbarTitle.setVisibility(View.VISIBLE);
                    toolbarTitle.setText(getResources().getString(R.string.my_account));
                    FragmentTransaction accountFragmentTransaction = fragmentManager.beginTransaction();
                    accountFragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                    // This count is only logged; the condition below queries it again.
                    int count = fragmentManager.getBackStackEntryCount();
                    AppUtils.logDebug(null, "Count: " + count);
                    // With an entry already on the stack, another tab is over upload, so it is
                    // swapped without a new entry. Example: upload to account adds "my_account"
                    // (count 0 to 1); account to masters then swaps in place, so one back press
                    // returns to upload.
                    if(fragmentManager.getBackStackEntryCount() > 0) {
                        accountFragmentTransaction.remove(fragmentManager.findFragmentById(R.id.main_container));
                        accountFragmentTransaction.replace(R.id.main_container, accountFragment, "account");
                    } else {
                        accountFragmentTransaction.replace(R.id.main_container, accountFragment, "account");
                        accountFragmentTransaction.addToBackStack("my_account");
                    }
                    // commitAllowingStateLoss lets the switch happen even after the activity's
                    // state has been saved, at the cost that such a change can be lost if the
                    // activity is recreated.
                    accountFragmentTransaction.commitAllowingStateLoss();
                    return true;

                case R.id.nav_my_masters:
                    optionsMenu.setGroupEnabled(Menu.NONE, false);
                    toolbarTitle.setVisibility(View.VISIBLE);
                    toolbarTitle.setText(getResources().getString(R.string.my_masters));
                    FragmentTransaction mastersFragmentTransaction = fragmentManager.beginTransaction();
                    mastersFragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                    // Same rule as the account tab: add a back-stack entry only when none exists
                    // yet.
                    if(fragmentManager.getBackStackEntryCount() > 0) {
                        mastersFragmentTransaction.remove(fragmentManager.findFragmentById(R.id.main_container));
                        mastersFragmentTransaction.replace(R.id.main_container, mastersFragment, "masters");
                    } else {
                        mastersFragmentTransaction.replace(R.id.main_container, mastersFragment, "masters");
                        mastersFragmentTransaction.addToBackStack("masters");
                    }
                    mastersFragmentTransaction.commitAllowingStateLoss();
                    return true;
            }
            return false;
        }
    };

    @Override
    public void onRate() {

    }

    @Override
    public void onLater() {

    }

    @Override
    public void onNever() {

    }

    @Override
    public void onPause() {

        // Cleared before the superclass call, so the flag is false for the rest of the pause.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {

        resumed = true;
        // The flag is consumed once: it is reset first, so a later resume does not switch tabs
        // again.
        if(mainFragment.userDataSaved) {
            mainFragment.userDataSaved = false;
            bottomNavigation.setSelectedItemId(R.id.nav_my_masters);
            if(fragmentManager.findFragmentByTag("masters") != null) {
                // Reloads only when the masters fragment is attached under its tag.
                mastersFragment.loadMasters(true);
            }
        } else if(fragmentManager.findFragmentByTag("masters") != null && mastersFragment.isLoaded()) {
            mastersFragment.loadMasters(true);
        }
        super.onResume();
    }
}
