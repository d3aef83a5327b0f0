/*
 * Shows a three-button rating prompt built from the public title, message, icon and label fields.
 * It reports the choice to a host that must be a RatingPrompt, since every handler casts listener
 * to that type. The positive button records the don't-show-again flag in the host's preferences,
 * opens the app's store page and calls onRate(). Negative and cancel defer through remindLater(),
 * except that a cancel reports onNever() when the host has dismissOnCancel set. The fields must be
 * set before the dialog is created.
 */
package app.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import com.alerts.dialog.AlertDialogBuilder;

import androidx.fragment.app.DialogFragment;

public class RatingDialog extends DialogFragment
        implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    public String title;
    public String message;
    public int iconResId;
    public String positiveText;
    public String neutralText;
    public String negativeText;
    public RatingDialogHost listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mark the instance as retained and register it with its fragment manager
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Zero means no icon, so setIcon is skipped while iconResId keeps its default.
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, this);
        builder.setNeutralButton(neutralText, this);
        builder.setNegativeButton(negativeText, this);
        // Back or a touch outside goes to onCancel() rather than onClick(), so it never writes the
        // don't-show flag.
        builder.setOnCancelListener(this);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // listener must be a non-null RatingPrompt, because the cast and the field reads depend on
        // it.
        RatingPrompt prompt = (RatingPrompt) listener;
        if (prompt.dismissOnCancel) {
            if (prompt.listener != null) {
                prompt.listener.onNever();
            }
        } else {
            prompt.remindLater();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        RatingPrompt listener = ((RatingPrompt) this.listener);
        switch (button) {
            case DialogInterface.BUTTON_NEGATIVE:
                listener.remindLater();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                SharedPreferences.Editor editor = listener.preferences.edit();
                // The flag is written before the store is opened, so it stays set even if no
                // activity can handle the market URI.
                editor.putBoolean("PREF_DONT_SHOW_AGAIN", true);
                editor.apply();
                try {
                    listener.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + listener.context.getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    AlertDialogBuilder.AlertBuilder builder = AlertDialogBuilder.create();
                    builder.setActivity(listener.context);
                    builder.textResId = 0;
                    builder.text = "Could not Launch Google Play Store";
                    builder.duration = 0;
                    builder.build().show();
                }
                if (listener.listener != null) {
                    listener.listener.onRate();
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // Neutral is "never": the don't-show flag is written, then the host's listener is
                // told.
                listener.preferences.edit().putBoolean("PREF_DONT_SHOW_AGAIN", true).apply();
                if (((RatingPrompt) this.listener).listener != null) {
                    ((RatingPrompt) this.listener).listener.onNever();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // With the instance retained, the dismiss message is cleared before
            // super.onDestroyView(), so this dialog sends no dismiss Message after that point.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public interface RatingDialogHost {}
}
