// Stand-in host for the app's web API, which cannot be had: the README's start command
// (mvn test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false). It starts the API
// replacement (ApiServer), launches the app the way Android does (its launcher activity, then the
// screen that one starts) under Robolectric, and saves a screenshot of that screen.
package apiserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import lorsadex.app.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35)
public class AppHost {

    @Test
    public void start() throws Exception {
        ApiServer.start();
        System.out.println("API replacement listening on " + ApiServer.BASE_URL);

        Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();

        // Login is started at once when no token is stored; with one, Main follows the "init" answer.
        Intent next = null;
        long deadline = System.currentTimeMillis() + 30_000;
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(launcher).getNextStartedActivity();
            if (next == null) Thread.sleep(20);
        }

        Activity shown = launcher;
        if (next != null && next.getComponent() != null) {
            Class<? extends Activity> screen =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(screen, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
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
