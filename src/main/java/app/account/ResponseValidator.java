/*
 * Gives callers one boolean per API answer and takes care of telling the user why it failed. Only
 * a true "status" passes, and a missing status counts as false. Notices are posted to the
 * activity's UI thread rather than shown directly, and a null activity suppresses every notice.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.text.Html;

import org.json.JSONObject;
import com.alerts.dialog.AlertDialogBuilder;

/**
 * Checks the answer of every API request. A null answer is a failed request and shows the
 * connection-problem notice. Otherwise the answer's boolean "status" decides, and a false status
 * shows the server's "message" unless the caller shows it itself.
 */
public class ResponseValidator {

    public static boolean isValidResponse(JSONObject response, Context context, Activity activity) {
        return isValidResponse(response, context, activity, true);
    }

    /**
     * showMessage only governs the server's refusal text; a null answer shows the connection
     * notice regardless of it.
     */
    public static boolean isValidResponse(JSONObject response, Context context, final Activity activity, boolean showMessage) {
        if (response == null) {
            // ConnectionErrorPoster moves to the UI thread and shows the connection_problem text.
            if (activity != null) {
                new ConnectionErrorPoster(null, activity, context).run();
            }
            return false;
        }

        if (response.optBoolean("status", false)) {
            return true;
        }

        // HTML in the message is reduced to plain text, so "Wrong <b>password</b>." shows as
        // "Wrong password."; an empty or missing message shows nothing.
        final String message = Html.fromHtml(response.optString("message", "")).toString();
        if (showMessage && activity != null && message.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialogBuilder.AlertBuilder builder = AlertDialogBuilder.create();
                    builder.setActivity(activity);
                    builder.setText(message);
                    builder.duration = 0;
                    builder.build().show();
                }
            });
        }
        return false;
    }

    /**
     * Turns a plan type or status key into a label: "pro" shows as "Pro", "on-hold" as "On hold".
     */
    public static String formatLabel(String label) {
        if (label == null || label.length() == 0) {
            return "";
        }
        String words = label.replace('-', ' ').replace('_', ' ');
        // Only the first character is uppercased and the rest is kept as it is, so "PRO_plan"
        // becomes "PRO plan".
        return words.substring(0, 1).toUpperCase() + words.substring(1);
    }
}
