/*
 * Checks the three outcomes of ResponseValidator against a real activity. It compares the texts on
 * screen before and after each call, so only the notices the validator added are counted.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import lorsadex.app.R;
import lorsadex.app.Shown;
import lorsadex.app.content;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every answer passes ResponseValidator: valid, refused (with or without its message), or none. */
@RunWith(RobolectricTestRunner.class)
public class ResponseValidatorTest {
    private final content screen = Robolectric.buildActivity(content.class).setup().get();
    /**
     * Texts already on the page before any call, removed from every later reading.
     */
    private final List<String> pageOnly = Shown.texts(screen);

    private List<String> barTexts() {
        // Idling the main looper runs the notices posted with runOnUiThread, so they are on screen
        // when read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = Shown.texts(screen);
        texts.removeAll(pageOnly);
        return texts;
    }

    @Test
    public void aTrueStatusIsValidAndShowsNothing() throws Exception {
        assertTrue(ResponseValidator.isValidResponse(new JSONObject("{status:true,message:'ok'}"), screen, screen));
        assertEquals(List.of(), barTexts());
    }

    @Test
    public void aRefusalShowsTheServersMessageUnlessTheCallerShowsIt() throws Exception {
        JSONObject refused = new JSONObject("{status:false,message:'Wrong <b>password</b>.'}");
        assertFalse(ResponseValidator.isValidResponse(refused, screen, screen, false));
        assertEquals(List.of(), barTexts());
        assertFalse(ResponseValidator.isValidResponse(refused, screen, screen));
        assertEquals(List.of("Wrong password."), barTexts());
        // A missing status counts as a refusal; with no activity nothing can be shown, so only the
        // result is checked.
        assertFalse(ResponseValidator.isValidResponse(new JSONObject("{message:'no status'}"), screen, null));
    }

    @Test
    public void noAnswerShowsTheConnectionProblem() {
        assertFalse(ResponseValidator.isValidResponse(null, screen, null));
        // With a null activity, no notice is possible even for a missing answer.
        assertEquals(List.of(), barTexts());
        assertFalse(ResponseValidator.isValidResponse(null, screen, screen, false));
        // showMessage false hides only refusal messages, not the connection notice.
        assertEquals(List.of(screen.getString(R.string.connection_problem)), barTexts());
    }
}
