/*
 * Builds each custom widget on an About activity's context, lays it out, draws it into a bitmap,
 * then sends it touch events and checks what its listeners heard. GraphicsMode NATIVE makes the
 * canvas paint real pixels, so drawnInRow can tell painted pixels from untouched ones by their
 * alpha. The circle progress bar's animation is run by moving the main looper's clock forward
 * rather than by waiting.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The four widgets draw into a canvas and answer touch (CircleProgressBar: its animation). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up About activity.
     */
    private final Context context = about();

    private static Context about() {
        return Robolectric.buildActivity(About.class).setup().get();
    }

    /** Lays the view out at size x size and draws it; returns the picture. */
    private static Bitmap draw(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view asks for, so the pixel positions
        // the tests check are fixed.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel with alpha above 0 was
        // painted by the view.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta keys; recycle returns the event to
        // the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void circleProgressBarDrawsItsProgressAndAnimatesToIt() {
        CircleProgressBar bar = new CircleProgressBar(context, Robolectric.buildAttributeSet().build());
        bar.setStrokeWidth(10);
        // On a 100×100 view with stroke width 10, (95,50) and (5,50) sit 45 px right and left of
        // the centre (50,50) on the same row.
        bar.setProgress(50);
        Bitmap picture = draw(bar, 100, 100);
        // Half a turn from the top, clockwise: the right side of the ring is drawn, the left not.
        assertNotEquals(0, Color.alpha(picture.getPixel(95, 50)));
        assertEquals(0, Color.alpha(picture.getPixel(5, 50)));

        bar.setProgressWithAnimation(80);
        // Moving the looper on two seconds lets the animation finish; the value must then be 80
        // within 0.01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(80f, bar.getProgress(), 0.01f);
    }

    @Test
    public void circularSeekBarDrawsAndReportsTheTouchedProgress() {
        CircularSeekBar seekBar = new CircularSeekBar(context);
        // On a 200×200 view the touch at (100,10) is the top and (190,100) the right side; with
        // max 200 they report 100 and 167.
        seekBar.setMax(200);
        List<String> heard = new ArrayList<>();
        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            public void onProgressChanged(CircularSeekBar s, int progress, boolean fromUser) {
                heard.add(progress + (fromUser ? " user" : ""));
            }
            public void onStopTrackingTouch(CircularSeekBar s) {
                heard.add("stop");
            }
            public void onStartTrackingTouch(CircularSeekBar s) {
                heard.add("start");
            }
        });
        Bitmap picture = draw(seekBar, 200, 200);
        assertTrue(drawnInRow(picture, 100) > 0);
        touch(seekBar, MotionEvent.ACTION_DOWN, 100, 10);
        touch(seekBar, MotionEvent.ACTION_UP, 190, 100);
        // Start comes before the first progress and stop after the last, and the up event reports
        // its own progress too.
        assertEquals(List.of("start", "100 user", "167 user", "stop"), heard);
    }

    @Test
    public void verticalSeekBarDrawsUprightAndTakesProgressFromTheHeight() {
        VerticalSeekBar seekBar = new VerticalSeekBar(context);
        seekBar.setMax(100);
        int[] reported = {-1};
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                reported[0] = progress;
            }
            public void onStartTrackingTouch(SeekBar s) {
            }
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        Bitmap picture = draw(seekBar, 60, 400);
        assertTrue(drawnInRow(picture, 200) > 0);   // the track runs along the height
        // The values match progress = max − max·y/height: y 100 gives 100 − 100·100/400 = 75, and
        // y 400 gives 0.
        touch(seekBar, MotionEvent.ACTION_DOWN, 30, 100);
        assertEquals(75, reported[0]);
        touch(seekBar, MotionEvent.ACTION_MOVE, 30, 400);
        assertEquals(0, reported[0]);
    }

    @Test
    public void rotaryKnobDrawsTurnedAndReportsItsRotationWithinLimits() {
        RotaryKnobView knob = new RotaryKnobView(context);
        List<Float> heard = new ArrayList<>();
        knob.setKnobListener(heard::add);
        // The knob is drawn before any touch so that the redraw after the turns can be compared
        // with it.
        Bitmap still = draw(knob, 100, 100);
        touch(knob, MotionEvent.ACTION_MOVE, 50, 95);   // 90°: clockwise from the start
        touch(knob, MotionEvent.ACTION_MOVE, 5, 50);    // 180°: on clockwise
        touch(knob, MotionEvent.ACTION_MOVE, 50, 95);   // back to 90°: anticlockwise
        // Each turning move shifts the value by 4 whatever the angle: going from 90° to 180° adds
        // 4 just as the first move to 90° did.
        assertEquals(List.of(4f, 8f, 4f), heard);
        assertTrue(drawnInRow(still, 50) > 0);
        assertTrue(!still.sameAs(draw(knob, 100, 100)));
        // Starting from 4, the loop's 70 anticlockwise moves would pass −140 long before its end;
        // the value stays at −140, which is the lower limit.
        for (int degrees = 350; degrees > 0; degrees -= 5) {   // a long turn anticlockwise
            double angle = Math.toRadians(degrees);
            touch(knob, MotionEvent.ACTION_MOVE, 50 + 45 * (float) Math.cos(angle), 50 + 45 * (float) Math.sin(angle));
        }
        assertEquals(-140f, heard.get(heard.size() - 1), 0f);

        // Across 0°, 355° to 5° is on clockwise; a move that does not turn leaves the knob.
        touch(knob, MotionEvent.ACTION_MOVE, 50 + 45 * (float) Math.cos(Math.toRadians(355)), 50 + 45 * (float) Math.sin(Math.toRadians(355)));
        touch(knob, MotionEvent.ACTION_MOVE, 50 + 45 * (float) Math.cos(Math.toRadians(5)), 50 + 45 * (float) Math.sin(Math.toRadians(5)));
        // The repeated 5° move is still reported, but the value stays at −136.
        touch(knob, MotionEvent.ACTION_MOVE, 50 + 45 * (float) Math.cos(Math.toRadians(5)), 50 + 45 * (float) Math.sin(Math.toRadians(5)));
        assertEquals(List.of(-136f, -136f), heard.subList(heard.size() - 2, heard.size()));
    }

    /**
     * Counts the pixels in row y that the view painted, meaning those with alpha above 0.
     */
    private static int drawnInRow(Bitmap picture, int y) {
        int drawn = 0;
        for (int x = 0; x < picture.getWidth(); x++) {
            if (Color.alpha(picture.getPixel(x, y)) != 0) {
                drawn++;
            }
        }
        return drawn;
    }
}
