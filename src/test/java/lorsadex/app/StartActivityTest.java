package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import apiserver.ApiServer;

import org.junit.Test;

public class StartActivityTest extends JobTest {

    @Test
    public void withoutTokenGoesToLogin() {
        StartActivity start = launch(StartActivity.class);
        Intent next = waitForStart(start);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals(0, ApiServer.requestCount("init"));
    }

    @Test
    public void storedTokenPostsInitAndReachesMain() throws Exception {
        signIn("anna");
        StartActivity start = launch(StartActivity.class);
        Intent next = waitForStart(start);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertNotNull(ApiServer.lastBody("init").get("version"));
    }

    @Test
    public void refusedTokenGoesBackToLogin() {
        context.getSharedPreferences("user_data", 0).edit().putString("bearer", "stale").commit();
        StartActivity start = launch(StartActivity.class);
        Intent next = waitForStart(start);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }
}
