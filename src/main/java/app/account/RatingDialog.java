package app.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

/**
 * Rating prompt dialog. Button clicks and cancel go to listener, which must be a RatingPrompt; any
 * other host throws ClassCastException on the first click or cancel.
 */
public class RatingDialog extends b.k.a.b_2
        implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    public String title;
    public String message;
    public int iconResId;
    public String positiveText;
    public String neutralText;
    public String negativeText;
    public RatingDialogHost listener;

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        // mark the instance as retained and register it with its fragment manager
        B = true;
        b.k.a.i fragmentManager = this.s;
        if (fragmentManager != null) {
            if (!fragmentManager.m()) {
                fragmentManager.F.b_4.add(this);
            }
        } else {
            C = true;
        }
    }

    @Override
    public Dialog g(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(g());

        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, this);
        builder.setNeutralButton(neutralText, this);
        builder.setNegativeButton(negativeText, this);
        builder.setOnCancelListener(this);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        // Cancelling either ends the prompt or reschedules it, depending on the prompt's
        // dismissOnCancel flag.
        RatingPrompt prompt = (RatingPrompt) listener;
        if (prompt.dismissOnCancel) {
            if (prompt.listener != null) {
                prompt.listener.onDismiss();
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
                // The don't-show flag is written before the store is launched, so it is kept even
                // when the launch fails.
                SharedPreferences.Editor editor = listener.preferences.edit();
                editor.putBoolean("PREF_DONT_SHOW_AGAIN", true);
                editor.apply();
                try {
                    listener.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + listener.context.getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    // Reached when no installed app handles market: URIs; a short message is shown
                    // instead of the store.
                    c.f.a.b_2.a_2 builder = c.f.a.b_2.a();
                    builder.a(listener.context);
                    builder.e = 0;
                    builder.d = "Could not Launch Google Play Store";
                    builder.c_4 = 0;
                    builder.c().g();
                }
                // onRate is called whether or not the store actually opened.
                if (listener.listener != null) {
                    listener.listener.onRate();
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // Neutral only notifies the host's listener and writes no preference.
                if (((RatingPrompt) this.listener).listener != null) {
                    ((RatingPrompt) this.listener).listener.onDismiss();
                }
                break;
        }
    }

    @Override
    public void y() {
        Dialog dialog = this.e0;
        if (dialog != null && B) {
            // With B set, the dismiss message is cleared before super.y(), so this dialog sends no
            // dismiss Message after that point.
            dialog.setDismissMessage(null);
        }
        super.y();
    }

    public interface RatingDialogHost {}
}
