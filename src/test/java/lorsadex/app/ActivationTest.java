/*
 * Exercises the screen an account waits on until it is activated: resending the mail, opening the
 * mailed link, coming back after the link was opened elsewhere, and refusing a link meant for
 * another account. Each test first stores an inactive account the way the sign-up screens leave
 * it, with a user id and email but no bearer. Success shows as a start of Main plus a bearer in
 * preferences.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import apiserver.ApiServer;

import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ActivationTest extends JobTest {

    /** Stores the account waiting for activation, as Login and RegisterWoo leave it. */
    private void waitingAccount(String login) {
        // The false flag creates the account inactive, so activation has something to do.
        ApiServer.state().createUser(login, login + "@example.com", "secret", false);
        context.getSharedPreferences("user_data", 0).edit()
                .putString("user_id", ApiServer.state().userId(login))
                .putString("email", login + "@example.com").commit();
    }

    /** Opens the mail's link as Android does: the manifest's VIEW filter picks the screen. */
    private Activation openLink(String link) {
        // BROWSABLE matches how a browser hands over the link. Resolving it through the package
        // manager checks that the manifest filter really picks Activation before the screen is
        // launched with that intent.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo target = context.getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(Activation.class.getName(), target.name);
        return launch(Activation.class, view.setClassName(target.packageName, target.name));
    }

    @Test
    public void resendPostsSendActivationAndShowsItsMessage() throws Exception {
        waitingAccount("eve");
        Activation screen = launch(Activation.class);
        screen.findViewById(R.id.bSend).performClick();
        // Waits up to 15 seconds for the request to reach the server before checking what the
        // screen shows.
        assertTrue(ApiServer.awaitRequests("send-activation", 1, 15000));
        // The screen must show the server's own message text.
        String message = ApiServer.lastRequest("send-activation").answerJson().getString("message");
        waitFor(() -> Shown.has(screen, message));
        assertEquals(ApiServer.state().userId("eve"), ApiServer.lastBody("send-activation").getString("user_id"));
        // The server records the mails it sends, and the first one must go to the stored address.
        assertEquals("eve@example.com", ApiServer.state().mails().getJSONObject(0).getString("to"));
    }

    @Test
    public void activationLinkReachesMain() throws Exception {
        waitingAccount("eve");
        Activation screen = openLink(ApiServer.state().activationLink("eve"));
        Intent next = waitForStart(screen);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(ApiServer.state().isActive("eve"));
        // The activate request must carry the passkey the server issued for this account.
        assertEquals(ApiServer.state().passkey("eve"), ApiServer.lastBody("activate").getString("passkey"));
        assertTrue(context.getSharedPreferences("user_data", 0).getString("bearer", "").length() > 0);
    }

    @Test
    public void comingBackAfterTheLinkOpenedInABrowserReachesMain() throws Exception {
        waitingAccount("eve");
        // Login and RegisterWoo hand the typed password to the screen.
        ActivityController<Activation> screen = Robolectric.buildActivity(Activation.class,
                new Intent(context, Activation.class).putExtra("password", "secret")).setup();
        // Fetching the link directly activates the account on the server, as a browser would,
        // without the app seeing the link.
        new URL(ApiServer.state().activationLink("eve")).openStream().close();
        // Pausing and resuming makes the screen check again. With the password extra it is
        // expected to sign in and store a bearer.
        screen.pause().resume();
        Intent next = waitForStart(screen.get());
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(context.getSharedPreferences("user_data", 0).getString("bearer", "").length() > 0);
    }

    @Test
    public void linkForAnotherAccountIsRefused() {
        // The link's account exists too, but the account stored on the device is a different one.
        ApiServer.state().createUser("finn", "finn@example.com", "secret", false);
        waitingAccount("eve");
        Activation screen = openLink(ApiServer.state().activationLink("finn"));
        waitFor(() -> Shown.has(screen, "This activation link is for a different account"));
        // No activate request is sent and no screen starts.
        assertEquals(0, ApiServer.requestCount("activate"));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
