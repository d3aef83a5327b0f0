/*
 * Collects the text of every visible TextView under an activity's decor view, depth first, so
 * tests can ask whether a string is on screen.
 */
package lorsadex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads what a screen shows: the texts of its window, alert bars included. */
public final class Shown {
    private Shown() {
    }

    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * The whole text must match exactly; a partial text or different spacing does not count, and
     * duplicates do no harm.
     */
    public static boolean has(Activity activity, String text) {
        return texts(activity).contains(text);
    }

    public static boolean has(Activity activity, int stringId) {
        return has(activity, activity.getString(stringId));
    }

    /**
     * A view that is not VISIBLE, whether INVISIBLE or GONE, is skipped along with its whole
     * subtree, so text inside a hidden layout never counts.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their labels and typed input are gathered as
        // well.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
