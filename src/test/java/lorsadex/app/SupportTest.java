/*
 * Fills the Support form's name, subject and message and taps send. A full form posts support with
 * the signed-in account's id and email plus device fields, and shows support_message_sent. An
 * empty field shows fill_all_fields and posts nothing. The FAQ link opens Faq.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import apiserver.ApiServer;

import org.json.JSONObject;
import org.junit.Test;

public class SupportTest extends JobTest {

    /**
     * Any argument may be empty. The send click happens before the method returns, so callers wait
     * for its effects.
     */
    private Support fill(String name, String subject, String message) {
        Support support = launch(Support.class);
        ((EditText) support.findViewById(R.id.etName)).setText(name);
        ((EditText) support.findViewById(R.id.etSubject)).setText(subject);
        ((EditText) support.findViewById(R.id.etMessage)).setText(message);
        support.findViewById(R.id.ibSend).performClick();
        return support;
    }

    @Test
    public void theFormPostsSupportWithTheAccountAndDeviceAndShowsSent() throws Exception {
        signIn("jo");
        Support support = fill("Jo", "Upload", "It stops at 50 %");
        waitFor(() -> Shown.has(support, R.string.support_message_sent));
        JSONObject body = ApiServer.lastBody("support");
        assertEquals("Upload", body.getString("subject"));
        assertEquals("It stops at 50 %", body.getString("message"));
        assertEquals(ApiServer.state().userId("jo"), body.getString("user_id"));
        assertEquals("jo@example.com", body.getString("email"));
        assertEquals(35, body.getInt("sdk"));
        // device and versionCode are checked only for presence, since their values depend on where
        // the tests run.
        assertTrue(body.has("device") && body.has("versionCode"));
        // The server keeps one stored message per post, so a single post gives a length of 1.
        assertEquals(1, ApiServer.state().supportMessages().length());
    }

    @Test
    public void anEmptyFieldIsRefused() {
        signIn("jo");
        Support support = fill("Jo", "Upload", "");
        waitFor(() -> Shown.has(support, R.string.fill_all_fields));
        assertEquals(0, ApiServer.requestCount("support"));
    }

    @Test
    public void theFaqLinkOpensFaq() {
        // Following the FAQ link needs no sign-in.
        Support support = launch(Support.class);
        support.findViewById(R.id.tvFaq).performClick();
        assertEquals(Faq.class.getName(),
                shadowOf(support).getNextStartedActivity().getComponent().getClassName());
    }
}
