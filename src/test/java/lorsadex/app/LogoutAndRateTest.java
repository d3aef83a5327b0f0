/*
 * Checks two menu actions shared by several screens: logout and rate. assertLoggedOut checks one
 * screen's logout result. again() resets the server and signs in afresh, so each logout route
 * starts from a signed-in state. The rate test registers resolvable apps for a web link, then for
 * a market link, with activity checks on. This shows which Intent the app starts depending on what
 * can open it.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import apiserver.ApiServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LogoutAndRateTest extends JobTest {

    /**
     * Three things must hold after every logout: Login is started, the screen finishes, and the
     * user_data preferences are empty.
     */
    private void assertLoggedOut(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        assertTrue(context.getSharedPreferences("user_data", 0).getAll().isEmpty());
    }

    /** Signs the same account in again on a fresh server. */
    private void again() {
        // Logout empties the preferences, so the next route needs a fresh server and a new sign-in
        // before it launches a screen.
        ApiServer.reset();
        signIn("ida");
    }

    @Test
    public void logoutFromEachPlaceClearsTheUserAndReachesLogin() {
        signIn("ida");
        Main main = launch(Main.class);
        shadowOf(main).clickMenuItem(R.id.logout);
        assertLoggedOut(main);

        again();
        Main tabs = launch(Main.class);
        tabs.bottomNavigation.setSelectedItemId(R.id.nav_my_account);
        // The tab's logoutButton exists only once the account fragment has made its view, so the
        // click waits for it.
        waitFor(() -> tabs.accountFragment.logoutButton != null);
        tabs.accountFragment.logoutButton.performClick();
        assertLoggedOut(tabs);

        again();
        MyAccount account = launch(MyAccount.class);
        account.findViewById(R.id.bLogout).performClick();
        assertLoggedOut(account);

        again();
        MyAccount accountMenu = launch(MyAccount.class);
        shadowOf(accountMenu).clickMenuItem(R.id.logout);
        assertLoggedOut(accountMenu);

        again();
        UploadToServer upload = launch(UploadToServer.class);
        shadowOf(upload).clickMenuItem(R.id.logout);
        assertLoggedOut(upload);
    }

    /** Lets Android find an app for the link, as an installed store or browser does. */
    private void installAppFor(String link) {
        // The package and class names only need to resolve; nothing of theirs is launched.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "viewer";
        app.activityInfo.name = "viewer.View";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)), app);
    }

    @Test
    public void rateOpensTheStoreOrElseItsWebPageFromEachMenu() {
        signIn("ida");
        // With activity checks on, Robolectric throws when a started Intent resolves to no
        // activity. This lets the app detect which link is openable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installAppFor("https://play.google.com/store/apps/details?id=lorsadex.app");
        // The same three screens are reused in both loops; each getNextStartedActivity call
        // consumes the Intent that the preceding click started.
        Activity[] screens = {launch(Main.class), launch(MyAccount.class), launch(UploadToServer.class)};
        for (Activity screen : screens) {
            shadowOf(screen).clickMenuItem(R.id.rate);
            // With only the web link resolvable, every screen starts that link.
            assertEquals("https://play.google.com/store/apps/details?id=lorsadex.app",
                    shadowOf(screen).getNextStartedActivity().getDataString());
        }
        // Once the market link also resolves, every screen starts the market link instead, so the
        // app tries it first and falls back to the web page.
        installAppFor("market://details?id=lorsadex.app");
        for (Activity screen : screens) {
            shadowOf(screen).clickMenuItem(R.id.rate);
            Intent store = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=lorsadex.app", store.getDataString());
        }
    }
}
