/*
 * Checks the Main screen's bottom tabs, its options menu and its update dialog. shownTab drains
 * the main looper before asking the fragment manager what sits in the container. This way a tab
 * switch's fragment transaction has been committed when the test looks. The update test runs
 * StartActivity first, whose init step stores the update flag that Main reads when it opens.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import apiserver.ApiServer;

import app.account.AccountFragment;
import app.account.MastersFragment;
import app.account.UploadFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends JobTest {

    private static Fragment shownTab(Main main) {
        // Fragment transactions after a tab change are queued on the main looper; without idling,
        // the old fragment would still be found.
        shadowOf(Looper.getMainLooper()).idle();
        return main.fragmentManager.findFragmentById(R.id.main_container);
    }

    @Test
    public void theThreeTabsSwapTheirFragments() {
        signIn("hal");
        Main main = launch(Main.class);
        assertTrue(shownTab(main) instanceof UploadFragment);
        main.bottomNavigation.setSelectedItemId(R.id.nav_my_account);
        assertTrue(shownTab(main) instanceof AccountFragment);
        // Opening the account tab leads to a get-subscription request, and opening the masters tab
        // leads to a get request.
        assertTrue(ApiServer.awaitRequests("get-subscription", 1, 15000));
        main.bottomNavigation.setSelectedItemId(R.id.nav_my_masters);
        assertTrue(shownTab(main) instanceof MastersFragment);
        assertTrue(ApiServer.awaitRequests("get", 1, 15000));
        main.bottomNavigation.setSelectedItemId(R.id.nav_main);
        assertTrue(shownTab(main) instanceof UploadFragment);
        // Four swaps leave a single fragment, so each tab replaces the previous one rather than
        // stacking on it.
        assertEquals(1, main.fragmentManager.getFragments().size());
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        signIn("hal");
        Main main = launch(Main.class);
        // items and screens are parallel arrays: index i pairs a menu id with the activity it must
        // start, e.g. R.id.faq at 1 with Faq.
        int[] items = {R.id.support, R.id.faq, R.id.about, R.id.tos, R.id.dataPolicy, R.id.cookies,
                R.id.upgrade};
        Class<?>[] screens = {Support.class, Faq.class, About.class, TermsOfService.class,
                DataPolicy.class, CookiesPolicy.class, Upgrade.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // This menu item switches tabs inside Main instead of starting an activity.
        shadowOf(main).clickMenuItem(R.id.my_masters);
        assertTrue(shownTab(main) instanceof MastersFragment);
    }

    @Test
    public void anUpdateStoredByInitShowsTheUpdateDialog() {
        signIn("hal");
        // No app version reaches Integer.MAX_VALUE, so init must flag an update.
        ApiServer.state().setMinVersion(Integer.MAX_VALUE);
        waitForStart(launch(StartActivity.class));
        assertTrue(context.getSharedPreferences("user_data", 0).getBoolean("update", false));
        Main main = launch(Main.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The update button opens the market link, and the exit button finishes Main.
        dialog.findViewById(R.id.bUpdate).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=lorsadex.app", store.getDataString());
        dialog.findViewById(R.id.bExit).performClick();
        assertTrue(main.isFinishing());
    }
}
