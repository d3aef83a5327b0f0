/*
 * Drives the Login screen against ApiServer and checks where each outcome leads. logIn launches
 * Login, fills both fields and clicks the button, then returns at once. Each test then waits on
 * what it needs: the started Intent, a shown message, or the server's request log. Tests first
 * seed accounts through ApiServer.state(). They compare stored preferences and extras with what
 * the server recorded or answered, so no value the server generates is hard-coded.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import apiserver.ApiServer;

import org.junit.Test;

public class LoginTest extends JobTest {

    /**
     * Both fields are set before the click so the click handler reads them. Nothing here waits, so
     * a test can also check the case where no request is sent.
     */
    private Login logIn(String username, String password) {
        Login login = launch(Login.class);
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.ibLogin).performClick();
        return login;
    }

    @Test
    public void rightPasswordReachesMainWithTheUserStored() throws Exception {
        ApiServer.state().createUser("ben", "ben@example.com", "secret", true);
        // The account is created with true as its last argument; the activation test passes false
        // and ends on Activation instead of Main.
        Intent next = waitForStart(logIn("ben", "secret"));
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertEquals("ben", ApiServer.lastBody("login").getString("username"));
        SharedPreferences stored = context.getSharedPreferences("user_data", 0);
        assertEquals(ApiServer.state().userId("ben"), stored.getString("user_id", null));
        assertEquals("ben@example.com", stored.getString("email", null));
        // The bearer token is read from the server's own answer to this login rather than a fixed
        // string, because the server makes the token.
        assertEquals(ApiServer.lastRequest("login").answerJson().getJSONObject("api").getString("token"),
                stored.getString("bearer", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        ApiServer.state().createUser("ben", "ben@example.com", "secret", true);
        Login login = logIn("ben", "wrong");
        // Waits up to 15000 ms for the login request to arrive, so the answer read next exists.
        assertTrue(ApiServer.awaitRequests("login", 1, 15000));
        String message = ApiServer.lastRequest("login").answerJson().getString("message");
        // The expected text comes from the server's answer, so the test does not depend on the
        // message's wording.
        waitFor(() -> Shown.has(login, message));
        // A null next activity means the screen stayed on Login after the refusal.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldShowsFillAllFields() {
        Login login = logIn("ben", "");
        waitFor(() -> Shown.has(login, R.string.fill_all_fields));
        // Zero login requests shows the empty field is caught on the device before any network
        // call.
        assertEquals(0, ApiServer.requestCount("login"));
    }

    @Test
    public void accountToActivateGoesToActivation() {
        ApiServer.state().createUser("cleo", "cleo@example.com", "secret", false);
        Intent next = waitForStart(logIn("cleo", "secret"));
        assertEquals(Activation.class.getName(), next.getComponent().getClassName());
        // A user id is stored even for an account that still needs activation.
        assertTrue(context.getSharedPreferences("user_data", 0).getString("user_id", "").length() > 0);
        // The password is never written to preferences; it travels only as an extra to Activation.
        assertFalse(context.getSharedPreferences("user_data", 0).contains("password"));
        assertEquals("secret", next.getStringExtra("password"));
    }
}
