/*
 * A slider edits a loudness value for the host Preview activity. Slider progress is turned into
 * loudness by (progress - 110) / 10 and shown in a label, and every change calls
 * preview.showUpdateButton. The public loudnessProgress field gives the slider its starting
 * position when the view is created. After that, the field and loudness follow the slider, so
 * other code can read the current setting from them.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import lorsadex.app.Preview;
import lorsadex.app.R;

public class LoudnessFragment extends Fragment{
    public TextView loudnessLabel;
    public Preview preview;
    public double loudness;
    public SeekBar loudnessSeekBar;
    /**
     * loudnessProgress starts at 0 unless set before onCreateView, which would show a loudness of
     * -11.0.
     */
    public int loudnessProgress;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context themedContext = new ContextThemeWrapper(getActivity() , R.style.AppTheme);
        inflater = inflater.cloneInContext(themedContext);
        View v = inflater.inflate(R.layout.fragment_loudness_4, container, false);
        loudnessSeekBar = v.findViewById(R.id.seekBar2);

        loudnessLabel = v.findViewById(R.id.tvLoudness);
        // With a maximum of 40, progress 0 to 40 maps to loudness -11.0 to -7.0; for example,
        // progress 20 gives (20 - 110) / 10 = -9.0.
        loudnessSeekBar.setMax(40);
        loudnessSeekBar.setProgress(loudnessProgress);
        // The initial label is computed from the field rather than read back from the slider.
        loudness = (double)(loudnessProgress-110)/10;
        loudnessLabel.setText(loudness+"");

        loudnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // onAttach runs before onCreateView, so preview is already set when this listener
                // fires.
                preview.showUpdateButton();
                // The value is read from the slider itself, which matches the progress argument.
                loudnessProgress = loudnessSeekBar.getProgress();
                logMessage(LoudnessFragment.this,"New value is: "+loudnessProgress);
                loudness = (double)(loudnessProgress-110)/10;
                loudnessLabel.setText(loudness+"");
                logMessage(LoudnessFragment.this,"New Loudness is: "+loudness);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                loudnessSeekBar.setMax(40);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must be a Preview; otherwise the cast fails and is rethrown with the host's
            // description.
            preview = (Preview)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " Not MainActivity class instance");
        }
    }
    /**
     * Every message goes to tag "MyApp" with a fixed "Loudness Fragment" prefix, whatever fragment
     * is passed in.
     */
    public static void logMessage(LoudnessFragment loudnessFragment, String message) {
        Log.d("MyApp","Loudness Fragment######"+ message);
    }
}
