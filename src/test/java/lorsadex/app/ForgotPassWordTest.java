/*
 * Checks the password reset screen. Both Login and Activation link to it, sending opens the reset
 * page with a VIEW intent for the email stored on the device, and an empty email is refused with a
 * message and no page opened.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import apiserver.ApiServer;

import org.junit.Test;

public class ForgotPassWordTest extends JobTest {

    @Test
    public void opensFromLoginAndActivation() {
        Login login = launch(Login.class);
        login.findViewById(R.id.tvForgotPassword).performClick();
        assertEquals(ForgotPassWord.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        Activation activation = launch(Activation.class);
        activation.findViewById(R.id.tvForgotPassword).performClick();
        assertEquals(ForgotPassWord.class.getName(),
                shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendOpensTheResetPageForTheStoredEmail() throws Exception {
        ApiServer.state().createUser("gus", "gus@example.com", "secret", false);
        // Only the email is stored, with no session, and the screen is expected to fill its field
        // from it.
        context.getSharedPreferences("user_data", 0).edit().putString("email", "gus@example.com").commit();
        ForgotPassWord screen = launch(ForgotPassWord.class);
        screen.findViewById(R.id.send).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The reset page receives the email as its user_login query parameter.
        assertEquals("gus@example.com", page.getData().getQueryParameter("user_login"));
        assertEquals(true, Shown.has(screen, R.string.forgot_password_sent));
    }

    @Test
    public void anEmptyEmailIsRefused() {
        ForgotPassWord screen = launch(ForgotPassWord.class);
        ((EditText) screen.findViewById(R.id.email)).setText("");
        screen.findViewById(R.id.send).performClick();
        waitFor(() -> Shown.has(screen, R.string.forgot_password_empty));
        // Nothing is opened when the email is empty.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
