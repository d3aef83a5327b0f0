// Stand-in host for the app's web API, which cannot be had: the README's start command
// (mvn test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false). It starts the API
// replacement (ApiServer), launches the app the way Android does (its launcher activity, then the
// screen that one starts) under Robolectric, and saves a screenshot of that screen. The tests'
// base (lorsadex.app.JobTest) starts the server with an empty state and no stored user, and
// waits and launches the way the tests do. Not named *Test, so surefire runs it only when named.
package apiserver;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import lorsadex.app.JobTest;
import lorsadex.app.StartActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35)
public class AppHost extends JobTest {

    @Test
    public void start() throws Exception {
        System.out.println("API replacement listening on " + ApiServer.BASE_URL);

        // No user is stored (JobTest clears it), so StartActivity goes on to Login at once.
        Intent next = waitForStart(launch(StartActivity.class));
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = launch(screen, next);
        System.out.println("Screen shown: " + shown.getClass().getName());

        View decor = shown.getWindow().getDecorView();
        int width = decor.getWidth();
        int height = decor.getHeight();
        if (width == 0 || height == 0) {
            DisplayMetrics dm = shown.getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));

        File png = new File("target/screenshots/start.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }
}
