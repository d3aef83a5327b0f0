/*
 * Fills the four RegisterWoo fields and taps register, then checks the outcome. A full form posts
 * register, stores the new user's id and email under user_data, and opens Activation with the
 * password as an extra. An empty field shows fill_all_fields and posts nothing.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import apiserver.ApiServer;

import org.junit.Test;

public class RegisterTest extends JobTest {

    /**
     * Any field may be passed empty to test refusal. The click happens before the method returns,
     * so callers only wait for its effects.
     */
    private RegisterWoo register(String name, String login, String email, String password) {
        RegisterWoo screen = launch(RegisterWoo.class);
        ((EditText) screen.findViewById(R.id.etName)).setText(name);
        ((EditText) screen.findViewById(R.id.etUsername)).setText(login);
        ((EditText) screen.findViewById(R.id.etEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.etPassword)).setText(password);
        screen.findViewById(R.id.ibRegister).performClick();
        return screen;
    }

    @Test
    public void registeringReachesActivationWithTheUserStored() throws Exception {
        Intent next = waitForStart(register("Dora", "dora", "dora@example.com", "secret"));
        assertEquals(Activation.class.getName(), next.getComponent().getClassName());
        assertEquals("dora@example.com", ApiServer.lastBody("register").getString("user_email"));
        // The account exists on the server but must not be active yet.
        assertFalse(ApiServer.state().isActive("dora"));
        SharedPreferences stored = context.getSharedPreferences("user_data", 0);
        assertEquals(ApiServer.state().userId("dora"), stored.getString("user_id", null));
        assertEquals("dora@example.com", stored.getString("email", null));
        assertFalse(stored.contains("password")); // handed to Activation, not stored
        assertEquals("secret", next.getStringExtra("password"));
    }

    @Test
    public void anEmptyFieldIsRefused() {
        RegisterWoo screen = register("", "dora", "dora@example.com", "secret");
        waitFor(() -> Shown.has(screen, R.string.fill_all_fields));
        // This is checked after the message shows, so any register request sent before the refusal
        // would still be counted.
        assertEquals(0, ApiServer.requestCount("register"));
    }
}
