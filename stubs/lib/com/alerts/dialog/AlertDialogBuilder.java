/*
 * Stand-in for the alert-bar library, which no registry serves. It shows a bar at the bottom of the
 * given activity, handing the work to Material's Snackbar: a bar given a background colour is shown
 * in it, any other is an error bar (red).
 */
package com.alerts.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class AlertDialogBuilder {
    public static final int ERROR_COLOR = Color.rgb(198, 40, 40);

    public static AlertBuilder create() {
        return new AlertBuilder();
    }

    public static class AlertBuilder {
        public Activity activity;
        public CharSequence text;
        /** A string resource shown instead of text; 0 for none. */
        public int textResId;
        /** The bar's duration, as Snackbar takes it: 0 long, -1 short. */
        public int duration;
        public Integer backgroundColor;

        public AlertBuilder setActivity(Context context) {
            this.activity = (Activity) context;
            return this;
        }

        public AlertBuilder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public AlertBuilder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Snackbar build() {
            View root = activity.findViewById(android.R.id.content);
            CharSequence shown = textResId != 0 ? activity.getString(textResId) : text;
            Snackbar bar = Snackbar.make(root, shown == null ? "" : shown, duration);
            bar.getView().setBackgroundColor(backgroundColor != null ? backgroundColor : ERROR_COLOR);
            // Snackbar's manager holds a bar only weakly until it shows; the screen keeps the last.
            root.setTag(bar);
            return bar;
        }
    }
}
