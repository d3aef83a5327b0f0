/*
 * Checks where StartActivity sends the user. With no stored bearer token it opens Login without
 * calling init. With a valid token it posts init with the app version and opens Main. With a token
 * the server refuses, it falls back to Login.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.net.Authenticator;

import apiserver.ApiServer;

import org.junit.Test;

public class StartActivityTest extends JobTest {

    @Test
    public void withoutTokenGoesToLogin() {
        StartActivity start = launch(StartActivity.class);
        Intent next = waitForStart(start);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // No token means no init request at all.
        assertEquals(0, ApiServer.requestCount("init"));
    }

    @Test
    public void storedTokenPostsInitAndReachesMain() throws Exception {
        signIn("anna");
        StartActivity start = launch(StartActivity.class);
        Intent next = waitForStart(start);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertNotNull(ApiServer.lastBody("init").get("version"));
        // The built-in credentials answer the app's own host only.
        assertNotNull(Authenticator.requestPasswordAuthentication("localhost", null, 18443, "https", "", "basic"));
        assertNull(Authenticator.requestPasswordAuthentication("example.org", null, 443, "https", "", "basic"));
    }

    @Test
    public void refusedTokenGoesBackToLogin() {
        // Writes a token the server does not know straight into user_data.
        context.getSharedPreferences("user_data", 0).edit().putString("bearer", "stale").commit();
        StartActivity start = launch(StartActivity.class);
        Intent next = waitForStart(start);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }
}
