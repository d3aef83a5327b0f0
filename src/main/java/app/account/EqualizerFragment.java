/*
 * Three circular knobs edit the low, mid and high bands of the equalizer held by the host Preview
 * activity. Knob progress runs from 0 to 200 and maps to a gain of -10.0 to +10.0 through
 * (progress - 100) / 10. Each gain is shown in a label and by an icon rotated 15 degrees per unit.
 * Each change is written straight into preview.masterInfo.equalizer, after which
 * preview.showUpdateButton is called. The lifecycle order matters: onAttach sets preview,
 * onCreateView binds the views, and only then does onActivityCreated load the current values and
 * install the listeners.
 */
package app.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.billing.MessageDialog;
import lorsadex.app.CircularSeekBar;
import lorsadex.app.Preview;
import lorsadex.app.R;
import lorsadex.app.Upgrade;

public class EqualizerFragment extends Fragment {
    public ImageView lowIcon, midIcon, hiIcon;
    /**
     * This class only reads isPremium. While it is false, which is its default, releasing any knob
     * undoes the change and shows the upgrade dialog.
     */
    public boolean isPremium;
    /**
     * These hold the gain last set by each knob's listener, in the same units as the equalizer
     * fields.
     */
    public double hiValue,midValue,lowValue;
    public CircularSeekBar lowSeekBar, midSeekBar, hiSeekBar;
    /**
     * themedContext is set in onCreateView, and showUpgradeDialog needs it, so that dialog only
     * works once the view has been created.
     */
    public Context themedContext;
    public TextView lowLabel, midLabel, hiLabel;
    public Preview preview;
    public EqualizerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Wrapping the activity in AppTheme makes the inflated views take that style whatever
        // theme the host activity uses.
        themedContext = new ContextThemeWrapper(getActivity() , R.style.AppTheme);
        inflater = inflater.cloneInContext(themedContext);
        View v = inflater.inflate(R.layout.fragment_eq_new, container, false);
        // The cast throws ClassCastException if the host activity is not a Preview; onAttach has
        // already set the same reference.
        preview = (Preview)getActivity();
        hiLabel = v.findViewById(R.id.tvHi);
        midLabel = v.findViewById(R.id.tvMid);
        lowLabel = v.findViewById(R.id.tvLow);

        lowIcon = v.findViewById(R.id.ivLow);
        midIcon = v.findViewById(R.id.ivMid);
        hiIcon = v.findViewById(R.id.ivHi);

        lowSeekBar = v.findViewById(R.id.eqLow);
        midSeekBar = v.findViewById(R.id.eqMid);
        hiSeekBar = v.findViewById(R.id.eqHi);
        return v;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            preview = (Preview)context;
        } catch (ClassCastException e) {
            // The exception is rethrown with the host's description, so a wrongly hosted fragment
            // fails when it is attached rather than later on a null preview.
            throw new ClassCastException(context.toString() + " Not MainActivity class instance");
        }
    }

    public void showUpgradeDialog(){
        String title = themedContext.getResources().getString(R.string.upgrade_title);
        String message = themedContext.getResources().getString(R.string.upgrade_message);
        String positiveButtonLabel = themedContext.getResources().getString(R.string.upgrade);
        String neutralButtonLabel = "";
        String negativeButtonLabel = themedContext.getResources().getString(R.string.dismiss);
        MessageDialog messageDialog = new MessageDialog(themedContext);
        // The neutral label is always empty, so the generic two-button dialog is shown when the
        // title, the message and either the positive or the negative label are non-empty;
        // otherwise only a processing dialog with the message appears.
        if(title.length() > 0 && message.length() > 0 && (positiveButtonLabel.length() > 0  || neutralButtonLabel.length() > 0  || negativeButtonLabel.length() > 0)){
            messageDialog.showGenericDialog(title, message, positiveButtonLabel, negativeButtonLabel, neutralButtonLabel, true);
        }else{
            messageDialog.showProcessing(message, true);
        }
        messageDialog.listener = new MessageDialog.DialogListener(){

            @Override
            public void onPositiveClick(Dialog dialog, View v) {
                // Choosing to upgrade opens the Upgrade screen with a fade and finishes the host
                // Preview activity.
                Intent resultIntent = new Intent(getActivity(), Upgrade.class);
                dialog.dismiss();
                startActivity(resultIntent);
                getActivity().overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                getActivity().finish();
            }

            @Override
            public void onNeutralClick(Dialog dialog, View v) {

            }

            @Override
            public void onNegativeClick(Dialog dialog, View v) {
                dialog.dismiss();
            }
        };
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // For each band the label shows the raw value, the icon turns by value * 15 truncated to
        // an int, and the knob sits at 100 + value * 10 truncated. For example, a low gain of 2.5
        // gives a rotation of 37 and a progress of 125.
        double currentValue = preview.masterInfo.equalizer.low;
        lowLabel.setText(String.valueOf(currentValue));
        lowIcon.setRotation(((int)(currentValue*15)));
        lowSeekBar.setProgress(100+((int)(currentValue*10)));
        currentValue = preview.masterInfo.equalizer.mid;
        midLabel.setText(String.valueOf(currentValue));
        midIcon.setRotation(((int)(currentValue*15)));
        midSeekBar.setProgress(100+((int)(currentValue*10)));
        currentValue = preview.masterInfo.equalizer.high;
        hiLabel.setText(String.valueOf(currentValue));
        hiIcon.setRotation(((int)(currentValue*15)));
        hiSeekBar.setProgress(100+((int)(currentValue*10)));
        // A maximum of 200 around the midpoint of 100 covers gains from -10.0 to +10.0.
        hiSeekBar.setMax(200);
        midSeekBar.setMax(200);
        lowSeekBar.setMax(200);
        lowSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                // For example, progress 137 gives a gain of 3.7 and an icon rotation of 55,
                // because 55.5 is truncated.
                lowValue = (double)(progress - 100)/10;
                preview.masterInfo.equalizer.low = lowValue;
                lowLabel.setText(""+lowValue);
                lowIcon.setRotation((int)(lowValue*15));
                // The host is told on every change, so it can offer to apply the edited equalizer.
                preview.showUpdateButton();
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {
                // Without premium the edit is reverted when the knob is released. The knob goes
                // back to its midpoint and the gain is zeroed in both this field and the shared
                // equalizer. The label and icon are reset to match.
                if(!isPremium){
                    showUpgradeDialog();
                    lowSeekBar.setProgress(100);
                    lowValue = 0;
                    preview.masterInfo.equalizer.low = 0;
                    lowLabel.setText("0.0");
                    lowIcon.setRotation(0);
                }
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {

            }
        });
        midSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                // This uses the same mapping as the low band, written to the shared mid gain.
                midValue = (double)(progress - 100)/10;
                preview.masterInfo.equalizer.mid = midValue;
                midLabel.setText(""+midValue);
                midIcon.setRotation((int)(midValue*15));
                preview.showUpdateButton();
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {
                if(!isPremium){
                    showUpgradeDialog();
                    midSeekBar.setProgress(100);
                    midValue = 0;
                    preview.masterInfo.equalizer.mid = 0;
                    midLabel.setText("0.0");
                    midIcon.setRotation(0);
                }
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {

            }
        });
        hiSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                // This uses the same mapping as the low band, written to the shared high gain.
                hiValue = (double)(progress - 100)/10;
                preview.masterInfo.equalizer.high = hiValue;
                hiLabel.setText(""+hiValue);
                hiIcon.setRotation((int)(hiValue*15));
                preview.showUpdateButton();
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {
                if(!isPremium){
                    showUpgradeDialog();
                    // This is the same premium reset as the other bands; the shared value is
                    // zeroed here before the field, which makes no difference to the outcome.
                    hiSeekBar.setProgress(100);
                    preview.masterInfo.equalizer.high = 0;
                    hiValue = 0;
                    hiLabel.setText("0.0");
                    hiIcon.setRotation(0);
                }

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {

            }
        });

    }
}
