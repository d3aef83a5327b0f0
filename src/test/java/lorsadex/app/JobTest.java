/*
 * Base for the screen tests. Before each test the API replacement is started and reset, and the
 * user_data preferences are cleared, so no session carries over between tests. Helpers store a
 * signed-in session and launch activities through Robolectric. They also wait on the main looper
 * for results that depend on real requests, polling until a condition holds.
 */
package lorsadex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import apiserver.ApiServer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the screen tests: each starts with the API replacement running and empty, and no user
 * stored on the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /**
     * Set in startServer. It is the application whose preferences the tests and screens share.
     */
    protected Context context;

    @Before
    public void startServer() {
        ApiServer.start();
        // reset empties the server state, so nothing from an earlier test remains.
        ApiServer.reset();
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the cleared preferences are in place before any screen
        // reads them.
        context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Creates an active account on the server and stores its session as login does. */
    protected String signIn(String login) {
        // The true flag makes the account active.
        ApiServer.state().createUser(login, login + "@example.com", "secret", true);
        // The stored bearer is the server's own token for this login, so authenticated requests
        // are accepted.
        String token = ApiServer.state().tokenFor(login);
        context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                .putString("bearer", token)
                .putString("user_id", ApiServer.state().userId(login))
                .putString("username", login)
                .putString("email", login + "@example.com")
                .commit();
        return token;
    }

    /** Runs the main looper until the condition holds, letting real requests finish. */
    protected static void waitFor(BooleanSupplier condition) {
        // A 15 second limit, after which the test fails with "timed out".
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Running the queued main-looper work first lets posted callbacks update the screen
            // before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                // A short sleep between checks gives request threads time to finish.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity starts another one, and returns that intent. */
    protected static Intent waitForStart(Activity activity) {
        // A one-element array lets the lambda keep the intent it took, since
        // getNextStartedActivity removes it from the queue.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so it is visible before the
        // test touches its views.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }
}
