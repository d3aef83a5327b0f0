/*
 * A themed dialog that shows one of two layouts. The generic one has a title, a message, up to
 * three text buttons and a close icon; the processing one shows a wait message. Button clicks are
 * forwarded to the public listener together with the dialog itself. Each show method replaces the
 * content view, so one instance can switch from processing to a message.
 */
package app.billing;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import lorsadex.app.R;

public class MessageDialog extends Dialog {
    public Context context;
    /**
     * Lets the anonymous click handlers pass the dialog to the listener.
     */
    public MessageDialog self;


    /**
     * May stay null, in which case the three text buttons do nothing when clicked.
     */
    public DialogListener listener;
    /**
     * Set only by showProcessing; showGenericDialog writes its message through a local variable of
     * the same name.
     */
    public TextView messageView;

    public interface DialogListener{

        void onPositiveClick(Dialog dialog, View view);
        void onNegativeClick(Dialog dialog, View view);
        void onNeutralClick(Dialog dialog, View view);
    }

    public MessageDialog(Context context) {
        super(context, R.style.MyDialogTheme);
        this.context = context;
        self = this;
    }

    public MessageDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        self = this;
    }



    /**
     * The three button texts must be non-null because their length is read; an empty text leaves
     * that button hidden. Buttons are wired after show(). None of the listener calls dismisses the
     * dialog, so the listener has to do that itself.
     */
    public void showGenericDialog(String title,String message,String positiveText,String negativeText,String neutralText, boolean showClose) {
        setContentView(R.layout.generic_dialog);
        TextView titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(title);
        TextView messageView = (TextView) findViewById(R.id.tvMessage);
        messageView.setText(message);
        show();

        // The close icon bypasses the listener and only dismisses the dialog.
        if(showClose){
            ImageButton buttonClose = (ImageButton) findViewById(R.id.ibClose);
            buttonClose.setVisibility(View.VISIBLE);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        if(neutralText.length() > 0){
            Button buttonMaybe = (Button) findViewById(R.id.bMaybe);
            buttonMaybe.setText(neutralText);
            buttonMaybe.setVisibility(View.VISIBLE);
            buttonMaybe.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if(listener != null)listener.onNeutralClick(self,view);
                }
            });
        }
        if(negativeText.length() > 0){
            Button buttonNo = (Button) findViewById(R.id.bNo);
            buttonNo.setText(negativeText);
            buttonNo.setVisibility(View.VISIBLE);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)listener.onNegativeClick(self,view);
                }
            });
        }
        if(positiveText.length() > 0){
            Button buttonYes = (Button) findViewById(R.id.bYes);
            buttonYes.setVisibility(View.VISIBLE);
            buttonYes.setText(positiveText);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onPositiveClick(self,view);
                }
            });
        }
    }

    /**
     * An empty message falls back to the localized please-wait text. cancelable decides whether
     * the back key can dismiss the dialog; GetJsonTask and PostJsonTask pass true.
     */
    public void showProcessing(String message, boolean cancelable){
        setContentView(R.layout.processing_dialog);
        setCancelable(cancelable);
        messageView = (TextView) findViewById(R.id.tvMessage);
        if(message.length() > 0)messageView.setText(message);
        else messageView.setText(context.getResources().getString(R.string.please_wait));
        show();
    }
}
