/*
 * Activity that only shows the activity_content layout and has no logic of its own.
 */
package lorsadex.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class content extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
    }
}
